package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The stub's data, read from the text files in stubs/data (relative to the working directory) on
 * every use, so that edits show at once. Auction rows carry "days before today" in their open_date
 * field; here they get the day itself and, in the lines sent out, epoch seconds of its local
 * midnight. The two SQLite files are built with sqlite-jdbc into target/stub and kept until the
 * day or a source file changes.
 */
final class StubData {
    static final Path DATA = Paths.get("stubs", "data");
    static final Path OUT = Paths.get("target", "stub");
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final int OPEN_DATE = 2; // index of open_date among the 31 auction columns

    private StubData() {
    }

    /** One auction row: its 31 fields (open_date still in days-ago form) and its day. */
    static final class Row {
        final String[] f;
        final LocalDate day;

        Row(String[] f, LocalDate day) {
            this.f = f;
            this.day = day;
        }

        /** The 31 fields with open_date as epoch seconds of {@code d}'s local midnight. */
        String line(LocalDate d, String aucId) {
            String[] g = f.clone();
            g[OPEN_DATE] = Long.toString(epoch(d));
            if (aucId != null) {
                g[0] = aucId;
            }
            return String.join("|", g);
        }
    }

    static long epoch(LocalDate d) {
        return d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static LocalDate parseYmd(String s) {
        try {
            return s == null ? null : LocalDate.parse(s.trim(), YMD);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Non-empty lines that are not comments ("#"). */
    static List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    /** accounts.txt: user → password. */
    static Map<String, String> accounts() throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String l : lines("accounts.txt")) {
            int i = l.indexOf('|');
            if (i > 0) {
                m.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
            }
        }
        return m;
    }

    static String version() throws IOException {
        return lines("version.txt").get(0).trim();
    }

    /** notices.txt: id|date|title|url[|content], highest id first. */
    static List<String[]> notices() throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : lines("notices.txt")) {
            String[] f = l.split("\\|", 5);
            if (f.length >= 4) {
                out.add(f);
            }
        }
        out.sort((a, b) -> Integer.compare(Integer.parseInt(b[0].trim()), Integer.parseInt(a[0].trim())));
        return out;
    }

    /** A line of 31 fields whose open_date is days before {@code today}. */
    static Row row(String[] f, LocalDate today) {
        if (f.length != 31) {
            throw new IllegalArgumentException("auction line needs 31 fields: " + String.join("|", f));
        }
        return new Row(f, today.minusDays(Long.parseLong(f[OPEN_DATE].trim())));
    }

    static List<Row> auction(LocalDate today) throws IOException {
        List<Row> out = new ArrayList<>();
        for (String l : lines("auction.txt")) {
            out.add(row(l.split("\\|", -1), today));
        }
        return out;
    }

    /** The newest data day (end_take_ymd). */
    static LocalDate newestDay(List<Row> rows, LocalDate today) {
        LocalDate max = null;
        for (Row r : rows) {
            if (max == null || r.day.isAfter(max)) {
                max = r.day;
            }
        }
        return max == null ? today.minusDays(1) : max;
    }

    /** Lines of the daily file of {@code d}, 31 fields each. */
    static String dailyText(List<Row> rows, LocalDate d) {
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            if (r.day.equals(d)) {
                sb.append(r.line(d, null)).append('\n');
            }
        }
        return sb.toString();
    }

    /** patches.txt: patch number → its lines as shipped ("1|31 fields" with epoch open_date, "2|auc_id"). */
    static TreeMap<Integer, List<String>> patches(LocalDate today) throws IOException {
        TreeMap<Integer, List<String>> out = new TreeMap<>();
        for (String l : lines("patches.txt")) {
            String[] f = l.split("\\|", -1);
            int no = Integer.parseInt(f[0].trim());
            String shipped;
            if (f[1].equals("1")) {
                Row r = row(Arrays.copyOfRange(f, 2, f.length), today);
                shipped = "1|" + r.line(r.day, null);
            } else {
                shipped = l.substring(l.indexOf('|') + 1);
            }
            out.computeIfAbsent(no, k -> new ArrayList<>()).add(shipped);
        }
        return out;
    }

    /** manage.patch_no as master.sql sets it. */
    static int basePatch() throws IOException {
        String sql = Files.readString(DATA.resolve("master.sql"), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("(?i)INSERT\\s+INTO\\s+manage\\s+VALUES\\s*\\(\\s*(\\d+)").matcher(sql);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** The newest patch number: the highest in patches.txt, or the master's own. */
    static int newestPatch(LocalDate today) throws IOException {
        TreeMap<Integer, List<String>> p = patches(today);
        int base = basePatch();
        return p.isEmpty() ? base : Math.max(base, p.lastKey());
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    // ---- SQLite files ----

    private static String cacheKey;
    private static final Map<String, byte[]> zips = new LinkedHashMap<>();

    /** "Auction.dldb" or "Master.dldb", zipped at the zip's root. Rebuilt when the day or a source changes. */
    static synchronized byte[] dbZip(String name) throws IOException, SQLException {
        LocalDate today = LocalDate.now();
        StringBuilder key = new StringBuilder(today.toString());
        for (String f : new String[] {"master.sql", "auction.sql", "auction.txt"}) {
            key.append('/').append(Files.getLastModifiedTime(DATA.resolve(f)).toMillis());
        }
        if (!key.toString().equals(cacheKey)) {
            zips.clear();
            cacheKey = key.toString();
        }
        byte[] z = zips.get(name);
        if (z == null) {
            Path db = build(name, today);
            z = zip(Map.of(name, Files.readAllBytes(db)));
            zips.put(name, z);
        }
        return z;
    }

    private static Path build(String name, LocalDate today) throws IOException, SQLException {
        Files.createDirectories(OUT);
        Path target = OUT.resolve(name);
        Path tmp = OUT.resolve(name + ".tmp");
        Files.deleteIfExists(tmp);
        boolean auction = name.startsWith("Auction");
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("sqlite-jdbc (org.xerial:sqlite-jdbc) is not on the classpath", e);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.toAbsolutePath())) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (String sql : statements(auction ? "auction.sql" : "master.sql")) {
                    st.executeUpdate(sql);
                }
            }
            if (auction) {
                String q = "INSERT INTO auction VALUES (" + "?,".repeat(30) + "?)";
                try (PreparedStatement ps = c.prepareStatement(q)) {
                    for (Row r : auction(today)) {
                        String[] f = r.line(r.day, null).split("\\|", -1);
                        for (int i = 0; i < 31; i++) {
                            ps.setString(i + 1, f[i]); // bound as text, as the app binds its lines
                        }
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            c.commit();
            c.setAutoCommit(true);
            try (Statement st = c.createStatement()) {
                st.executeUpdate("PRAGMA user_version = 1");
            }
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /** SQL statements of a file: "--" comments dropped, each statement ends with ';' at a line end. */
    static List<String> statements(String file) throws IOException {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String l : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            String t = l.strip();
            if (t.isEmpty() || t.startsWith("--")) {
                continue;
            }
            cur.append(l).append('\n');
            if (t.endsWith(";")) {
                out.add(cur.toString());
                cur.setLength(0);
            }
        }
        if (cur.toString().strip().length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
