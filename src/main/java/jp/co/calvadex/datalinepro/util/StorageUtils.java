/*
 * Measures free space on the file system that holds a path, as fractional gibibytes. It compares
 * that figure against a required whole number of gibibytes and builds a Japanese shortfall
 * message. The float returned by getFreeDiskSpace is the value the other two methods take as
 * input. The methods share no state.
 */
package jp.co.calvadex.datalinepro.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import java.util.Locale;

public class StorageUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    /**
     * 空き容量を取得して、GiB単位で返却する。
     */
    public static float getFreeDiskSpace(String path) {
        // Returns GiB as a float, with its fraction (2.9 GiB free gives 2.9, not 2).
        StatFs stat = new StatFs(path);
        float freeSpaceGB = 0;

        // JellyBeanまでのコード
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            int blockByte = stat.getBlockSize();
            int availableBlock = stat.getAvailableBlocks();

            // 空き容量をGBに変換
            int freeSpaceGBInt = (availableBlock * (blockByte / 1024)) / 1024 / 1024;
            if (freeSpaceGBInt != 0) {
                LogUtil.d("aida", String.format("free disk space : %d GB", freeSpaceGBInt));
                freeSpaceGB = (float) availableBlock * blockByte / 1024 / 1024 / 1024;

            // 1GB未満の場合はバイト数から小数で算出
            } else {
                // Reached when under 1 GiB is free. For example, 100000 blocks of 4096 bytes is
                // 409600000 bytes, about 0.38 GiB.
                int freeSpaceByte = (availableBlock * blockByte);
                freeSpaceGB = (float) freeSpaceByte / 1024 / 1024 / 1024;
                LogUtil.d("aida", String.format("free disk space : %.2f GB", freeSpaceGB));
            }

        // JellyBeanMR2以降のコード
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 空き容量をGBに変換
            freeSpaceGB =
                    (float) (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1024 / 1024 / 1024;

            // The value above multiplies long block counts, so large volumes are covered. For
            // example, 1000000 blocks of 4096 bytes is 4096000000 bytes, about 3.81 GiB.
            LogUtil.d("aida", String.format("free disk space : %.2f GB", freeSpaceGB));

        // それ以外
        } else {
            // 何もしない
        }

        return freeSpaceGB;
    }

    /**
     * 必要な空き容量を満たしている場合はtrue、
     * 満たしていない場合はfalseを返却する。
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean checkFreeDiskSpace(float freeSpaceGB, int spaceRequired) {
        boolean hasFreeSpace = true;
        LogUtil.d("aida", String.format("free=%f, require=%d", freeSpaceGB, spaceRequired));
        // Compares float with int. With 3 GiB required, 2.9 free fails and exactly 3.0 passes.
        if (freeSpaceGB < spaceRequired) {
            hasFreeSpace = false;
        }
        return hasFreeSpace;
    }

    /**
     * 不足している空き容量をアラートを表示するためのメッセージを構築して返却する
     */
    public static String buildAlertMessage(float freeSpaceGB, int spaceRequired) {
        // Positive only when free space falls short. For example, 3 required and 0.5 free gives
        // 2.5.
        float dif  = spaceRequired - freeSpaceGB; // 必要な空き容量を満たすための容量
        String msg = "空き容量が不足しています。"; // デフォルトメッセージ

        LogUtil.d("aida", String.format("free=%f, dif=%f", freeSpaceGB, dif));
        if (freeSpaceGB < spaceRequired) {
            // 1GB以上の場合はGB表記
            if (dif >= 1 && dif < spaceRequired ) {
                // Taken when dif is in [1, spaceRequired). dif reaches spaceRequired only when
                // free space is 0 or less, and that case keeps the default message. For example, 3
                // required and 0.5 free shows 2.50GB.
                msg = String.format(
                        Locale.getDefault(),
                        "あと%.2fGB足りません。\n(必要空き容量%dGB)",
                        dif,
                        spaceRequired);
            // 0.001GB以上かつ1GB未満の場合はMB表記
            } else if (dif >= 0.001 && dif < 1) {
                // For example, a dif of 0.25 GiB shows 256MB.
                float difMB = dif * 1024;
                msg = String.format(
                        Locale.getDefault(),
                        "あと%.0fMB足りません。\n(必要空き容量%dGB)",
                        difMB,
                        spaceRequired);
            // 0.001GB未満の場合はKB表記
            } else if (dif >= 0.000001 && dif < 0.001) {
                // For example, a dif of 0.0005 GiB is about 524.29 KiB, shown as 524KB. A dif
                // below 0.000001 GiB keeps the default message.
                float difKB = dif * 1024 * 1024;
                msg = String.format(
                        Locale.getDefault(),
                        "あと%.0fKB足りません。\n(必要空き容量%dGB)",
                        difKB,
                        spaceRequired);
            // 想定外の値が来た場合はデフォルトメッセージを表示
            } else {
                // do nothing
            }
        // 不足していない場合もデフォルトメッセージのまま
        } else {
            // do nothing
        }

        return msg;
    }

}
