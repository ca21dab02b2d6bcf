/*
 * Callback interface with two methods, neither taking arguments nor returning a value.
 */
package jp.co.calvadex.datalinepro.popup;

public interface ReLoadTopListener {
    void masterPopUpDismiss();
    void reLoadTop();
}
