package app.scan.config;

/**
 * How the viewfinder's laser is drawn: one line, or a grid of star points.
 */
public enum ScanLineStyle {
    Line, Grid
}
