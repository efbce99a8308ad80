/*
 * Single callback that receives the int index of a clicked preview item.
 */
package dalrelia.manga.reader.listener;

public interface OnClickItemPreviewListener {
    public void onClickItemPreview(int index);
}
