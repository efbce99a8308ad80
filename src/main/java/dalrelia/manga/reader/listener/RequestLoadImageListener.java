/*
 * Single callback receiving an image URL string and the adapter position it belongs to.
 */
package dalrelia.manga.reader.listener;

public interface RequestLoadImageListener {

    void onRequestLoadImage(String imageUrl, int adapterPosition);
}
