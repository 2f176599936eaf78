/*
 * Holds seven string constants naming video ad states, each value equal to its field name.
 */
package com.drarotia.pricessdemo.trace;

public class VideoSessionState {
    public static String click = "click";
    public static String close = "close";
    public static String complete = "complete";
    public static String loaderror = "loaderror";
    public static String playing = "playing";
    public static String show = "show";
    public static String skip = "skip";
}
