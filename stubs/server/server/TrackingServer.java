/*
 * A plain stand-in for the GPS tracking server that the app is the client of. The real server also
 * talks to the trackers and commands them; it is not rebuilt here. This one runs on okhttp's
 * MockWebServer, keeps everything in memory and answers only from what it was given.
 *
 * It serves the calls of the app's model/WebService.java (JSON; times as ISO-8601 UTC text):
 *   POST   /api/session              form email, password; sets the JSESSIONID cookie that the
 *                                    calls below need (401 without it)
 *   POST   /api/users                registration (no session needed; one user per e-mail)
 *   PUT    /api/users/{id}           the session's own user: the fields given, password too
 *   GET    /api/devices              the session user's devices
 *   POST   /api/devices              a new device of the session user (uniqueId is unique)
 *   PUT    /api/devices/{id}         DELETE /api/devices/{id} (own devices only; DELETE -> 204)
 *   GET    /api/positions?deviceId=..&from=..&to=..            from/to e.g. 2026-12-16T10:00:00Z
 *   GET    /api/reports/route?deviceId=..&deviceId=..&from=..&to=..
 *   GET    /api/commandtypes?deviceId=..
 *   POST   /api/commands             own devices only; printed here and echoed back
 *   GET    /api/socket               websocket: {"positions":[...]} with the latest position of
 *                                    each of the user's devices, then each new one
 * Positions come in the way trackers report them with the OsmAnd protocol: a GET or POST to any
 * path outside /api/ with id (the device's uniqueId), lat, lon and optionally timestamp (unix
 * seconds or ISO-8601), speed (knots), bearing, altitude, valid; other parameters are kept as text
 * attributes. For example:
 *   curl -X POST 'http://127.0.0.1:8082/?id=123456789012345&lat=48.85&lon=2.35&timestamp=1797415200&speed=2.5&bearing=90&altitude=35&power=80'
 * Start: mvn -q test-compile exec:java [-Dexec.args=PORT]   (port 8082 unless given)
 */
package server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.model.Command;
import io.swagger.client.model.CommandType;
import io.swagger.client.model.Device;
import io.swagger.client.model.Position;
import io.swagger.client.model.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

public class TrackingServer {

    private static final String COOKIE = "JSESSIONID";
    /** The command types this stand-in takes; the app sends "custom" ones. */
    private static final List<String> COMMAND_TYPES = Arrays.asList("custom", "positionSingle");
    /** MockWebServer logs every request itself; this server prints its own lines instead. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<Integer, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> owners = new ConcurrentHashMap<>(); // device id -> user id
    private final List<Position> positions = new CopyOnWriteArrayList<>();
    private final Map<Integer, Position> latest = new ConcurrentHashMap<>(); // device id -> position
    private final Map<WebSocket, Integer> sockets = new ConcurrentHashMap<>(); // socket -> user id
    private final List<Command> commands = new CopyOnWriteArrayList<>();
    private int lastUserId, lastDeviceId, lastPositionId;

    public TrackingServer() {
        MOCK_LOG.setLevel(Level.WARNING);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        mapper.setDateFormat(iso);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response;
                try {
                    response = handle(request);
                } catch (HttpError e) {
                    response = text(e.code, e.getMessage());
                } catch (IOException | IllegalArgumentException | DateTimeException e) {
                    response = text(400, e.toString());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    response = text(500, e.toString());
                }
                System.out.println(request.getMethod() + " " + request.getPath() + " -> " + response.getStatus().substring(9));
                return response;
            }
        });
    }

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    /** The commands accepted so far, in order. */
    public List<Command> getCommands() {
        return commands;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        TrackingServer trackingServer = new TrackingServer();
        trackingServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        System.out.println("Tracking server stand-in listening on http://127.0.0.1:" + trackingServer.getPort() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private synchronized MockResponse handle(RecordedRequest request) throws IOException {
        HttpUrl url = HttpUrl.parse("http://127.0.0.1" + request.getPath());
        String body = request.getBody().readUtf8();
        String path = url.encodedPath();
        if (!path.startsWith("/api/"))
            return report(params(url, body));

        String route = request.getMethod() + " " + path.replaceAll("/\\d+$", "/{id}");
        if (route.equals("POST /api/session"))
            return login(params(url, body));
        if (route.equals("POST /api/users"))
            return json(register(mapper.readValue(body, User.class)));

        User user = sessionUser(request.getHeader("Cookie"));
        Integer id = route.endsWith("{id}") ? Integer.valueOf(path.substring(path.lastIndexOf('/') + 1)) : null;
        switch (route) {
            case "PUT /api/users/{id}":
                return json(updateUser(user, id, mapper.readValue(body, User.class)));
            case "GET /api/devices":
                return json(devicesOf(user.getId()));
            case "POST /api/devices":
                return json(addDevice(user, mapper.readValue(body, Device.class)));
            case "PUT /api/devices/{id}":
                return json(updateDevice(ownDevice(user, id), mapper.readValue(body, Device.class)));
            case "DELETE /api/devices/{id}":
                deleteDevice(ownDevice(user, id));
                return new MockResponse().setResponseCode(204);
            case "GET /api/positions":
            case "GET /api/reports/route":
                return json(positionsOf(user, url));
            case "GET /api/commandtypes":
                if (url.queryParameter("deviceId") != null)
                    ownDevice(user, Integer.valueOf(url.queryParameter("deviceId")));
                // The list is the same for every device here; the real server lists the command
                // types that the device's protocol supports.
                List<CommandType> types = new ArrayList<>();
                for (String type : COMMAND_TYPES) {
                    CommandType commandType = new CommandType();
                    commandType.setType(type);
                    types.add(commandType);
                }
                return json(types);
            case "POST /api/commands":
                Command command = mapper.readValue(body, Command.class);
                Device device = ownDevice(user, command.getDeviceId());
                commands.add(command);
                System.out.println("Command for device " + device.getUniqueId() + ": " + body);
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
            case "GET /api/socket":
                return new MockResponse().withWebSocketUpgrade(new SocketListener(user.getId()));
            default:
                throw new HttpError(404, "no such call: " + route);
        }
    }

    private MockResponse login(Map<String, String> form) throws IOException {
        User user = userByEmail(form.get("email"));
        if (user == null || !passwords.get(user.getId()).equals(form.get("password")))
            throw new HttpError(401, "wrong e-mail or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.getId());
        return json(user).addHeader("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    private User sessionUser(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1]))
                    return users.get(sessions.get(pair[1]));
            }
        }
        throw new HttpError(401, "no session");
    }

    private User register(User user) {
        if (isEmpty(user.getEmail()) || isEmpty(user.getPassword()))
            throw new HttpError(400, "e-mail and password are needed");
        if (userByEmail(user.getEmail()) != null)
            throw new HttpError(400, "a user with this e-mail exists");
        user.setId(++lastUserId);
        passwords.put(user.getId(), user.getPassword());
        user.setPassword(null);
        if (user.getLatitude() == null) user.setLatitude(0.0);
        if (user.getLongitude() == null) user.setLongitude(0.0);
        if (user.getZoom() == null) user.setZoom(0);
        if (user.getTwelveHourFormat() == null) user.setTwelveHourFormat(false);
        users.put(user.getId(), user);
        return user;
    }

    private User updateUser(User user, Integer id, User given) {
        if (!user.getId().equals(id))
            throw new HttpError(400, "only the session's own user can be changed");
        if (given.getEmail() != null && !given.getEmail().equalsIgnoreCase(user.getEmail())) {
            if (userByEmail(given.getEmail()) != null)
                throw new HttpError(400, "a user with this e-mail exists");
            user.setEmail(given.getEmail());
        }
        if (!isEmpty(given.getPassword())) passwords.put(id, given.getPassword());
        if (given.getName() != null) user.setName(given.getName());
        if (given.getLatitude() != null) user.setLatitude(given.getLatitude());
        if (given.getLongitude() != null) user.setLongitude(given.getLongitude());
        if (given.getZoom() != null) user.setZoom(given.getZoom());
        if (given.getTwelveHourFormat() != null) user.setTwelveHourFormat(given.getTwelveHourFormat());
        if (given.getSpeedUnit() != null) user.setSpeedUnit(given.getSpeedUnit());
        if (given.getDistanceUnit() != null) user.setDistanceUnit(given.getDistanceUnit());
        return user;
    }

    private User userByEmail(String email) {
        for (User user : users.values())
            if (user.getEmail().equalsIgnoreCase(email))
                return user;
        return null;
    }

    private List<Device> devicesOf(int userId) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values())
            if (owners.get(device.getId()) == userId)
                list.add(device);
        list.sort(Comparator.comparing(Device::getId));
        return list;
    }

    private Device ownDevice(User user, Integer id) {
        Device device = id == null ? null : devices.get(id);
        if (device == null || !owners.get(id).equals(user.getId()))
            throw new HttpError(400, "no device " + id + " for this user");
        return device;
    }

    private Device deviceByUniqueId(String uniqueId) {
        for (Device device : devices.values())
            if (device.getUniqueId().equals(uniqueId))
                return device;
        return null;
    }

    private Device addDevice(User user, Device device) {
        if (isEmpty(device.getUniqueId()))
            throw new HttpError(400, "uniqueId is needed");
        if (deviceByUniqueId(device.getUniqueId()) != null)
            throw new HttpError(400, "a device with this uniqueId exists");
        device.setId(++lastDeviceId);
        device.setStatus("unknown");
        if (device.getAttributes() == null)
            device.setAttributes(new HashMap<String, Object>());
        devices.put(device.getId(), device);
        owners.put(device.getId(), user.getId());
        return device;
    }

    private Device updateDevice(Device device, Device given) {
        if (!isEmpty(given.getUniqueId()) && !given.getUniqueId().equals(device.getUniqueId())) {
            if (deviceByUniqueId(given.getUniqueId()) != null)
                throw new HttpError(400, "a device with this uniqueId exists");
            device.setUniqueId(given.getUniqueId());
        }
        if (given.getName() != null) device.setName(given.getName());
        if (given.getPhone() != null) device.setPhone(given.getPhone());
        if (given.getAttributes() != null) device.setAttributes(given.getAttributes());
        return device;
    }

    private void deleteDevice(Device device) {
        devices.remove(device.getId());
        owners.remove(device.getId());
        latest.remove(device.getId());
        positions.removeIf(p -> p.getDeviceId().equals(device.getId()));
    }

    /** Positions of the user's devices named by deviceId, with fixTime from..to (inclusive). */
    private List<Position> positionsOf(User user, HttpUrl url) {
        List<Integer> ids = new ArrayList<>();
        for (String id : url.queryParameterValues("deviceId"))
            ids.add(ownDevice(user, Integer.valueOf(id)).getId());
        String from = url.queryParameter("from"), to = url.queryParameter("to");
        // A GET /api/positions without deviceId is refused here. The real server answers such a
        // request with the latest position of each device the user can see.
        if (ids.isEmpty() || from == null || to == null)
            throw new HttpError(400, "deviceId, from and to are needed");
        Date start = Date.from(Instant.parse(from)), end = Date.from(Instant.parse(to));
        List<Position> list = new ArrayList<>();
        for (Position p : positions)
            if (ids.contains(p.getDeviceId()) && !p.getFixTime().before(start) && !p.getFixTime().after(end))
                list.add(p);
        list.sort(Comparator.comparing(Position::getFixTime));
        return list;
    }

    /** A position reported the OsmAnd way. */
    private MockResponse report(Map<String, String> q) throws IOException {
        Device device = deviceByUniqueId(q.get("id"));
        if (device == null)
            throw new HttpError(404, "unknown device: " + q.get("id"));
        if (q.get("lat") == null || q.get("lon") == null)
            throw new HttpError(400, "lat and lon are needed");
        Position p = new Position();
        p.setId(++lastPositionId);
        p.setDeviceId(device.getId());
        p.setServerTime(new Date());
        String time = q.get("timestamp");
        p.setFixTime(time == null ? p.getServerTime()
                : time.matches("\\d+(\\.\\d+)?") ? new Date((long) (Double.parseDouble(time) * 1000))
                : Date.from(Instant.parse(time)));
        p.setDeviceTime(p.getFixTime());
        p.setValid(!"false".equalsIgnoreCase(q.get("valid")) && !"0".equals(q.get("valid")));
        p.setLatitude(Double.valueOf(q.get("lat")));
        p.setLongitude(Double.valueOf(q.get("lon")));
        p.setAltitude(number(q.get("altitude")));
        p.setSpeed(number(q.get("speed")));
        p.setCourse(number(q.get("bearing")));
        Map<String, Object> attributes = new LinkedHashMap<>(q);
        attributes.keySet().removeAll(Arrays.asList("id", "lat", "lon", "timestamp", "speed", "bearing", "altitude", "valid"));
        p.setAttributes(attributes);
        positions.add(p);
        latest.put(device.getId(), p);
        // The status only ever turns online here. The real server sets it back to offline once the
        // device has not reported for a while.
        device.setStatus("online");
        System.out.println("Position of " + device.getUniqueId() + ": " + mapper.writeValueAsString(p));
        Integer owner = owners.get(device.getId());
        for (Map.Entry<WebSocket, Integer> socket : sockets.entrySet())
            if (socket.getValue().equals(owner))
                send(socket.getKey(), Collections.singletonList(p));
        return new MockResponse();
    }

    private void send(WebSocket socket, List<Position> list) {
        try {
            // Socket messages carry only positions here; the real server's socket also sends
            // device and event updates.
            String json = mapper.writeValueAsString(Collections.singletonMap("positions", list));
            synchronized (socket) {
                socket.sendMessage(RequestBody.create(WebSocket.TEXT, json));
            }
        } catch (IOException | IllegalStateException e) {
            sockets.remove(socket);
        }
    }

    private class SocketListener implements WebSocketListener {
        private final int userId;
        private WebSocket socket;

        SocketListener(int userId) {
            this.userId = userId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            synchronized (TrackingServer.this) {
                List<Position> list = new ArrayList<>();
                for (Device device : devicesOf(userId))
                    if (latest.containsKey(device.getId()))
                        list.add(latest.get(device.getId()));
                sockets.put(webSocket, userId);
                if (!list.isEmpty())
                    send(webSocket, list);
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            message.close();
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            sockets.remove(socket);
        }

        @Override
        public void onFailure(IOException e, Response response) {
            if (socket != null)
                sockets.remove(socket);
        }
    }

    /** Query parameters, and the form fields of a form-encoded body. */
    private static Map<String, String> params(HttpUrl url, String body) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : url.queryParameterNames())
            map.put(name, url.queryParameter(name));
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    private static Double number(String text) {
        return text == null || text.isEmpty() ? 0.0 : Double.valueOf(text);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private MockResponse json(Object value) throws IOException {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(mapper.writeValueAsString(value));
    }

    private static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(message);
    }

    private static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
