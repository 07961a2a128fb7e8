/*
 * Declares an empty final class with no members in the dialog package.
 */
package app.dialog;

public final class ScanConstants {
}
