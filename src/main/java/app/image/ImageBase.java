/*
 * Declares an empty abstract class with no members in the image package.
 */
package app.image;

public abstract class ImageBase {
}
