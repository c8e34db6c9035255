/*
 * Replacement for the weather server that the app's weather source (com.lenovo.weather.source.Source,
 * through com.lenovo.weather.net.Server) reads. JDK only (com.sun.net.httpserver). Every answer is
 * computed from weather-data.txt (next to this class) and the request: UTF-8 JSON, 400 for a bad
 * parameter, 404 for an unknown city or path.
 *
 *   GET /cities?name=<text>[&src=sina|accu]       cities whose name contains the text (any case)
 *   GET /nearest?lat=<deg>&lon=<deg>[&src=..]      the five cities nearest the point, nearest first
 *       both: {"cities":[{"id","name","lang","tz","desc"}]}
 *   GET /forecast?id=<city>[&days=7]   {"id","lang","tz","publish","days":[{"date","dayId","dayText",
 *       "nightId","nightText","max","min","windDirDay","windLevelDay","windKmhDay","windDirNight",
 *       "windLevelNight","windKmhNight","link","sina":{uv,comfort,carWash,clothing,cold,sport,
 *       umbrella,sunExposure},"accu":{sunRise,sunSet,moonRise,moonSet,realFeelMax,realFeelMin,
 *       airQuality,uv}}]} from today in the city's time zone; times in epoch seconds, temperatures
 *       Celsius, wind as Beaufort level and km/h
 *   GET /current?id=<city>             {"id","temperature"}: today's min and
 *       max interpolated by the city's local hour (lowest at 05:00, highest at 14:00)
 *   GET /page?id=<city>&date=yyyy-MM-dd  the day's forecast as a small HTML page (the "link" above)
 *
 * Run (from the project root): java -cp stubs/servers stubs/servers/stub/weather/WeatherServer.java [port]
 *   (default port 8765)
 */
package stub.weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

    static class City {
        String id, src, name, lang, desc, pattern;
        int tz, shift;
        double lat, lon;
    }

    private final List<City> mCities = new ArrayList<>();
    /** pattern name + weekday (1 = Monday) -> the columns of its "day" line */
    private final Map<String, String[]> mDays = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = start(port);
        System.out.println("Weather server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port, see getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        WeatherServer ws = new WeatherServer();
        ws.load();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ws::handle);
        server.start();
        return server;
    }

    private void load() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("weather-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.split("\t", -1);
                if (f[0].equals("city")) {
                    City c = new City();
                    c.id = f[1]; c.src = f[2]; c.name = f[3]; c.lang = f[4]; c.tz = Integer.parseInt(f[5]);
                    c.desc = f[6]; c.lat = Double.parseDouble(f[7]); c.lon = Double.parseDouble(f[8]);
                    c.pattern = f[9]; c.shift = Integer.parseInt(f[10]);
                    mCities.add(c);
                } else if (f[0].equals("day")) {
                    mDays.put(f[1] + f[2], f);
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json", body;
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cities")) {
                body = cities(q.get("name").toLowerCase(), q.get("src"));
            } else if (path.equals("/nearest")) {
                body = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.get("src"));
            } else if (path.equals("/forecast") || path.equals("/current") || path.equals("/page")) {
                City c = find(q.get("id"));
                if (c == null) {
                    status = 404;
                    body = "{\"error\":\"unknown city\"}";
                } else if (path.equals("/forecast")) {
                    int days = q.containsKey("days") ? Integer.parseInt(q.get("days")) : 7;
                    body = forecast(c, Math.max(1, Math.min(days, 15)), ex.getRequestHeaders().getFirst("Host"));
                } else if (path.equals("/current")) {
                    body = current(c);
                } else {
                    type = "text/html";
                    body = page(c, LocalDate.parse(q.get("date")));
                }
            } else {
                status = 404;
                body = "{\"error\":\"unknown path\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":" + str(String.valueOf(e)) + "}";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private City find(String id) {
        for (City c : mCities) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    private String cities(String name, String src) {
        StringBuilder sb = new StringBuilder("{\"cities\":[");
        for (City c : mCities) {
            if ((src == null || src.equals(c.src)) && c.name.toLowerCase().contains(name)) {
                sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(city(c));
            }
        }
        return sb.append("]}").toString();
    }

    private String nearest(double lat, double lon, String src) {
        List<City> list = new ArrayList<>();
        for (City c : mCities) {
            if (src == null || src.equals(c.src)) list.add(c);
        }
        list.sort((a, b) -> Double.compare(km(a, lat, lon), km(b, lat, lon)));
        StringBuilder sb = new StringBuilder("{\"cities\":[");
        for (int i = 0; i < Math.min(5, list.size()); i++) {
            sb.append(i == 0 ? "" : ",").append(city(list.get(i)));
        }
        return sb.append("]}").toString();
    }

    /** great-circle distance in km (haversine) */
    private static double km(City c, double lat, double lon) {
        double dLat = Math.toRadians(c.lat - lat), dLon = Math.toRadians(c.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    private static String city(City c) {
        return "{\"id\":" + str(c.id) + ",\"name\":" + str(c.name) + ",\"lang\":" + str(c.lang) + ",\"tz\":" + c.tz
                + ",\"desc\":" + str(c.desc) + "}";
    }

    private static LocalDate today(City c) {
        return OffsetDateTime.now(ZoneOffset.ofHours(c.tz)).toLocalDate();
    }

    private String[] day(City c, LocalDate date) {
        return mDays.get(c.pattern + date.getDayOfWeek().getValue());
    }

    private String forecast(City c, int days, String host) {
        ZoneOffset zone = ZoneOffset.ofHours(c.tz);
        long now = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder("{\"id\":" + str(c.id) + ",\"lang\":" + str(c.lang) + ",\"tz\":" + c.tz
                + ",\"publish\":" + (now - now % 3600) + ",\"days\":[");
        for (int i = 0; i < days; i++) {
            LocalDate date = today(c).plusDays(i);
            String[] d = day(c, date);
            String[] sina = d[13].split(","), accu = d[14].split(",");
            sb.append(i == 0 ? "" : ",").append("{\"date\":").append(date.atTime(12, 0).toEpochSecond(zone))
                    .append(",\"dayId\":").append(d[3]).append(",\"dayText\":").append(str(d[4]))
                    .append(",\"nightId\":").append(d[5]).append(",\"nightText\":").append(str(d[6]))
                    .append(",\"max\":").append(Integer.parseInt(d[7]) + c.shift)
                    .append(",\"min\":").append(Integer.parseInt(d[8]) + c.shift)
                    .append(",\"windDirDay\":").append(str(d[9])).append(",\"windLevelDay\":").append(str(d[10]))
                    .append(",\"windKmhDay\":").append(str(kmh(Integer.parseInt(d[10]))))
                    .append(",\"windDirNight\":").append(str(d[11])).append(",\"windLevelNight\":").append(str(d[12]))
                    .append(",\"windKmhNight\":").append(str(kmh(Integer.parseInt(d[12]))))
                    .append(",\"link\":").append(str("http://" + host + "/page?id=" + enc(c.id) + "&date=" + date))
                    .append(",\"sina\":{");
            String[] sinaKeys = { "uv", "comfort", "carWash", "clothing", "cold", "sport", "umbrella", "sunExposure" };
            for (int k = 0; k < sinaKeys.length; k++) {
                sb.append(k == 0 ? "" : ",").append(str(sinaKeys[k])).append(':').append(str(sina[k]));
            }
            sb.append("},\"accu\":{\"realFeelMax\":").append(Integer.parseInt(accu[4]) + c.shift)
                    .append(",\"realFeelMin\":").append(Integer.parseInt(accu[5]) + c.shift)
                    .append(",\"airQuality\":").append(str(accu[6])).append(",\"uv\":").append(str(accu[7]));
            String[] timeKeys = { "sunRise", "sunSet", "moonRise", "moonSet" };
            for (int k = 0; k < timeKeys.length; k++) {
                if (!accu[k].equals("-")) {
                    sb.append(',').append(str(timeKeys[k])).append(':')
                            .append(date.atTime(LocalTime.parse(accu[k])).toEpochSecond(zone));
                }
            }
            sb.append("}}");
        }
        return sb.append("]}").toString();
    }

    /** mean wind speed of a Beaufort level, km/h (v = 0.836 B^1.5 m/s) */
    private static String kmh(int level) {
        return String.valueOf(Math.round(3.6 * 0.836 * Math.pow(level, 1.5)));
    }

    private String current(City c) {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(c.tz));
        String[] d = day(c, now.toLocalDate());
        double h = now.toLocalTime().toSecondOfDay() / 3600.0;
        double f = h >= 5 && h <= 14 ? (1 - Math.cos(Math.PI * (h - 5) / 9)) / 2
                : (1 + Math.cos(Math.PI * (h >= 14 ? h - 14 : h + 10) / 15)) / 2;
        int min = Integer.parseInt(d[8]) + c.shift, max = Integer.parseInt(d[7]) + c.shift;
        return "{\"id\":" + str(c.id) + ",\"temperature\":" + Math.round(min + (max - min) * f) + "}";
    }

    private String page(City c, LocalDate date) {
        String[] d = day(c, date);
        return "<html><head><meta charset=\"utf-8\"><title>" + html(c.name) + " " + date + "</title></head><body>"
                + "<h1>" + html(c.name) + "</h1><p>" + html(c.desc) + "</p><h2>" + date + "</h2><p>"
                + html(d[4]) + " / " + html(d[6]) + "</p><p>" + (Integer.parseInt(d[7]) + c.shift) + " / "
                + (Integer.parseInt(d[8]) + c.shift) + " &deg;C</p><p>" + html(d[9]) + " " + kmh(Integer.parseInt(d[10]))
                + " km/h</p></body></html>";
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** a JSON string literal */
    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
