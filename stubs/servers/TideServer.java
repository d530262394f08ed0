import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the tide server (tide-server.example, POST /WebServer/Api.aspx). It computes every
 * answer from the stations in stubs/stations.tsv: the level at a time is the station's mean level
 * plus, for each of the M2, S2, K1 and O1 tides, amplitude x cos(speed x hours since a new moon -
 * phase lag).
 */
class TideServer {
    private static final double[] SPEED = {28.9841042, 30.0, 15.0410686, 13.9430356}; // degrees an hour
    private static final long NEW_MOON = Instant.parse("2000-01-06T18:14:00Z").toEpochMilli();
    private static final long MINUTE = 60000, HOUR = 60 * MINUTE;
    private static final String CHINA = "Asia/Shanghai";

    /** A station and its distance in km from the asked point. */
    private record Near(String[] station, double km) {
        double level(long millis) {
            double hours = (millis - NEW_MOON) / (double) HOUR, level = d(station, 3);
            for (int i = 0; i < 4; i++) {
                level += d(station, 4 + 2 * i) * Math.cos(Math.toRadians(SPEED[i] * hours - d(station, 5 + 2 * i)));
            }
            return level;
        }
    }

    static String answer(HttpExchange ex) throws Exception {
        Map<String, String> params = StandIns.params(ex);
        double lat = Double.parseDouble(params.get("lat")), lng = Double.parseDouble(params.get("lng"));
        List<Near> stations = new ArrayList<>();
        for (String[] station : StandIns.table("stations.tsv")) {
            stations.add(new Near(station, km(lat, lng, d(station, 1), d(station, 2))));
        }
        stations.sort(Comparator.comparingDouble(Near::km));
        switch (params.get("func")) {
            case "tide_get_tide2021":
                return tide(stations.get(0), LocalDate.parse(params.get("date")));
            case "tide_get_tide2021_port_location":
                JSONArray datas = new JSONArray();
                for (Near near : stations) {
                    datas.put(new JSONObject().put("port", near.station[0]).put("lat", d(near.station, 1))
                            .put("lng", d(near.station, 2)).put("distance", Math.round(near.km * 10) / 10.0));
                }
                return new JSONObject().put("datas", datas).toString();
            default:
                throw new IllegalArgumentException("unknown func " + params.get("func"));
        }
    }

    /** The day's hourly levels, their mean, its highs and lows, lunar date and wave type. */
    private static String tide(Near near, LocalDate day) throws Exception {
        long start = day.atStartOfDay(ZoneId.of(CHINA)).toInstant().toEpochMilli();
        double[] minutes = new double[24 * 60 + 2]; // the level at each minute, from the one before the day
        for (int m = 0; m < minutes.length; m++) {
            minutes[m] = near.level(start + (m - 1) * MINUTE);
        }
        JSONArray dates = new JSONArray(), levels = new JSONArray();
        double sum = 0;
        for (int h = 0; h < 24; h++) {
            long level = Math.round(minutes[h * 60 + 1]);
            dates.put(String.format("%02d:00", h));
            levels.put(level);
            sum += level;
        }
        SimpleDateFormat lunar = new SimpleDateFormat("MMMd", new ULocale("zh_CN@calendar=chinese;numbers=hanidays"));
        lunar.setTimeZone(TimeZone.getTimeZone(CHINA));
        JSONObject tide = new JSONObject().put("dates", dates).put("waterlevels", levels).put("average", sum / 24)
                .put("placename", near.km > 100 ? "" : near.station[0]).put("chinesedate", lunar.format(new Date(start + 12 * HOUR)));
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int turns = 0;
        for (int m = 0; m < 24 * 60; m++) {
            double before = minutes[m], now = minutes[m + 1], after = minutes[m + 2];
            min = Math.min(min, now);
            max = Math.max(max, now);
            boolean high = now > before && now >= after;
            if ((high || now < before && now <= after) && turns < 4) {
                turns++;
                tide.put("type" + turns, high ? "高潮" : "低潮").put("time" + turns, String.format("%02d:%02d", m / 60, m % 60))
                        .put("waterlevel" + turns, Math.round(now));
            }
        }
        while (turns < 4) {
            turns++;
            tide.put("type" + turns, "").put("time" + turns, "").put("waterlevel" + turns, "");
        }
        // the day's range against the spring range, twice M2 + S2
        double spring = (max - min) / (2 * (d(near.station, 4) + d(near.station, 6)));
        return tide.put("wavetype", spring >= 0.8 ? "大潮" : spring >= 0.5 ? "中潮" : "小潮").toString();
    }

    private static double d(String[] station, int column) {
        return Double.parseDouble(station[column]);
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
