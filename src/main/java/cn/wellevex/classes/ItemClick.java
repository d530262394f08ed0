/*
 * Receives the list position of the row the user chose.
 */
package cn.wellevex.classes;

public interface ItemClick {
    void OnClick(int position);
}
