/*
 * One place: its name, latitude, longitude and distance.
 */
package cn.wellevex.classes;

public class PortItem {
    public String name;
    public double lat;
    public double lng;
    public double distance;
}
