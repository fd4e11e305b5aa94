/*
 * Holds fixed integer resource ids for two stroke width dimensions.
 */
package app.resources;

public final class StrokeResources {

    public static final int default_background_stroke_width = 2131165318;
    public static final int default_stroke_width = 2131165323;

}
