package cn.wellevex.classes;

/**
 * State shared by the screens: the chosen point and its name, the shown day (yyyy-MM-dd), and sp,
 * 1 when the promo image is hidden.
 */
public class StaticClass {
    public static double lat;
    public static double lng;
    public static String placename = "";
    public static String date;
    public static int sp;
}
