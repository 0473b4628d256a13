/*
 * Part of the stand-in for the app's backend server: what it holds and how each endpoint the app
 * calls answers. Users found or created by sign-in service and service id, session tokens, phone
 * codes, requests and their images, act-later lists and dismissals, conversations and messages,
 * shared contacts, and the notifications made from what happened. Everything is kept in memory for
 * the life of the process; ids only grow. Routing is by method and path: the host name is ignored,
 * so every host the app names reaches the same state. It also stands in for the feedback service
 * that the feedback dialog's library posts to, and keeps each feedback sent.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Answers each call through handle, which joins method and path into one route key, looks up the
 * user from the sessionToken parameter, turns away listed routes with 401 when that lookup fails,
 * and hands the rest to one private method per endpoint. Every record is tied to the others by
 * object reference, and one lastId counter numbers users, requests, conversations, messages,
 * contacts and notices alike. Sending a message, sharing a contact and closing a request with
 * helpers named each add a notice through notify, while a request's responders are worked out on
 * each call from its messages and contacts. Deleted or dismissed requests stay stored and come
 * back in deletedIds rather than data. handle and the three lookups that read phone codes, push
 * registrations and feedback are synchronized on the instance, so one lock guards all the maps and
 * lists.
 */
final class Backend {

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    (Json.write(value) + "\n").getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class User {
        long id;
        String service;
        String serviceUserId;
        String name = "";
        String email = "";
        String imageUrl;
        String serviceToken = "";
        String location = "";
        double latitude;
        double longitude;
        String phoneNumber = "";
        boolean phoneVerified;
        String expertizeAreas = "";
        String profession = "";
        boolean professionalHelp;
        String systemTags = "";
    }

    private static final class Request {
        long id;
        User owner;
        String helpText;
        String tags;
        int urgency;
        String actions;
        String location;
        double latitude;
        double longitude;
        String imageName;
        boolean closed;
        boolean deleted;
        long createdDt;
        long updatedDt;
        final List<User> whoHelped = new ArrayList<>();
    }

    private static final class Conversation {
        long id;
        Request request;
        User owner;
        User responder;
        String ownerName;
        String responderName;
        String lastMessage = "";
        long createdDt;
        long updatedDt;
        final List<Message> messages = new ArrayList<>();
    }

    private static final class Message {
        long id;
        User sender;
        String senderName;
        String text;
        long createdDt;
    }

    private static final class Contact {
        long id;
        Request request;
        User sharer;
        String name;
        String email;
        String phoneNumber;
        int serviceType;
        long createdDt;
    }

    private static final class Notice {
        static final int MESSAGE = 1;
        static final int CONTACT = 2;
        static final int THANKS = 3;
        long id;
        User recipient;
        User actor;
        int type;
        Request request;
        boolean read;
        long createdDt;
    }

    private static final class PhoneCode {
        User user;
        String code;
    }

    /** The avatar of a user whose sign-in gave no picture; served by /showImage like the photos. */
    private static final String AVATAR_NAME = "avatar.png";
    private static final String AVATAR_URL = "http://web.helpdesk.example/showImage?imageName=" + AVATAR_NAME;
    /** The profile tags a user can pick (names without commas: the app joins them with ", "). */
    private static final List<String> SYSTEM_TAGS = List.of("Medical", "Blood donation", "Legal",
            "Education", "Jobs", "Housing", "Transport", "Food", "Elderly care", "Counselling");
    /** The drawer: the app acts on the position (requests, my requests, feedback, privacy policy, act later). */
    private static final List<String> MENU = List.of("Requests", "My Requests", "Feedback", "Privacy Policy", "Act Later");

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, PhoneCode> phoneCodes = new HashMap<>();
    private final Map<Long, String> gcmIds = new HashMap<>();
    private final Map<Long, Request> requests = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<Long, Set<Long>> actLater = new HashMap<>();
    private final Map<Long, Set<Long>> dismissed = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final List<Notice> notices = new ArrayList<>();
    /** Each feedback sent from the feedback dialog: the fields as the dialog's library sent them. */
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private long lastId;

    /** The endpoints that answer only a known session token (401 otherwise). */
    private static final Set<String> SIGNED_IN = Set.of("POST /verifyPhone", "GET /getSystemTags", "GET /menu",
            "GET /getRequests", "GET /respondLater", "POST /respondLater/add", "POST /respondLater/respond",
            "POST /respondLater/delete", "POST /requestHelp", "GET /activity/whoHelped", "GET /activity",
            "POST /converse/message", "GET /converse/allMessages", "POST /response", "GET /response",
            "GET /notifications/list", "POST /notifications/setIsRead", "POST /notifications/markAllRead");

    Backend() {
        images.put(AVATAR_NAME, avatar());
    }

    /** The last code made for this phone number, or null. */
    synchronized String lastPhoneCode(String phone) {
        PhoneCode pc = phoneCodes.get(phone);
        return pc == null ? null : pc.code;
    }

    /** The push registration id held for this user, or null. */
    synchronized String registration(long userId) {
        return gcmIds.get(userId);
    }

    /** The properties (JSON text) sent with the last feedback of this message, or null. */
    synchronized String feedbackProperties(String message) {
        for (int i = feedback.size() - 1; i >= 0; i--) {
            if (message.equals(feedback.get(i).get("message"))) {
                return feedback.get(i).get("properties");
            }
        }
        return null;
    }

    synchronized Reply handle(String method, String path, Map<String, String> p) {
        String route = method + " " + path;
        User user = session(p);
        if (user == null && SIGNED_IN.contains(route)) {
            return unauthorized();
        }
        switch (route) {
            case "POST /user":
                if ("login".equals(p.get("action"))) {
                    return login(p);
                }
                if ("profileUpdate".equals(p.get("action"))) {
                    return profileUpdate(p);
                }
                return error(400, "unknown action");
            case "POST /verifyPhone":
                return verifyPhone(user, p);
            case "GET /getSystemTags":
                return systemTags(p);
            case "GET /menu":
                return menu(p);
            case "GET /getRequests":
                return getRequests(user, p);
            case "GET /respondLater":
                return actLaterList(user, p);
            case "POST /respondLater/add":
                return actLaterAdd(user, p);
            case "POST /respondLater/respond":
                return actLaterRespond(user, p);
            case "POST /respondLater/delete":
                return actLaterDelete(user, p);
            case "POST /requestHelp":
                return "syncRequest".equals(p.get("action")) ? closeRequest(user, p) : postRequest(user, p);
            case "GET /activity/whoHelped":
                return whoHelped(user, p);
            case "GET /activity":
                return activity(user, p);
            case "POST /converse/message":
                return sendMessage(user, p);
            case "GET /converse/allMessages":
                return allMessages(user, p);
            case "POST /response":
                return shareContact(user, p);
            case "GET /response":
                return sharedContacts(user, p);
            case "GET /notifications/list":
                return notifications(user, p);
            case "POST /notifications/setIsRead":
                return setRead(user, p);
            case "POST /notifications/markAllRead":
                return markAllRead(user, p);
            case "POST /register":
                return register(p);
            case "GET /showImage":
                return showImage(p);
            case "GET /privacy.htm":
                return privacyPage();
            default:
                if ("GET".equals(method) && path.startsWith("/request/view/id/")) {
                    return requestPage(path.substring("/request/view/id/".length()));
                }
                if ("POST".equals(method) && path.matches("/api/applications/[^/]+/(impression|open|submit)")) {
                    return feedbackService(path.substring(path.lastIndexOf('/') + 1), p);
                }
                return error(404, "no such endpoint");
        }
    }

    // ---- sign-in and profile

    private Reply login(Map<String, String> p) {
        String service = text(p.get("service"));
        String serviceUserId = text(p.get("serviceUserId"));
        if (serviceUserId.isEmpty()) {
            return error(400, "serviceUserId missing");
        }
        User user = null;
        for (User u : users.values()) {
            if (u.service.equals(service) && u.serviceUserId.equals(serviceUserId)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User();
            user.id = ++lastId;
            user.service = service;
            user.serviceUserId = serviceUserId;
            user.location = text(p.get("location"));
            users.put(user.id, user);
            AmuletServer.log("new user " + user.id + " (" + service + " " + serviceUserId + ")");
        }
        if (!text(p.get("name")).isEmpty()) {
            user.name = p.get("name");
        }
        if (!text(p.get("email")).isEmpty()) {
            user.email = p.get("email");
        }
        String imageUrl = text(p.get("imageUrl")).trim();
        if (!imageUrl.isEmpty()) {
            user.imageUrl = imageUrl;
        } else if (user.imageUrl == null) {
            user.imageUrl = AVATAR_URL;
        }
        user.serviceToken = text(p.get("token"));
        String token = newToken();
        sessions.put(token, user);
        return Reply.json(200, userJson(user, token));
    }

    private Reply profileUpdate(Map<String, String> p) {
        User user = users.get(toLong(p.get("userid"), -1));
        if (user == null) {
            return error(404, "no such user");
        }
        String phone = text(p.get("phoneNumber")).trim();
        // A number counts as verified only when this server sent this user a code for it (the app
        // checks the code the person types against the one it was given), or it was verified
        // before and is unchanged.
        PhoneCode pc = phoneCodes.get(phone);
        boolean verified = "true".equals(p.get("phoneVerified")) && !phone.isEmpty()
                && ((pc != null && pc.user == user) || (user.phoneVerified && phone.equals(user.phoneNumber)));
        user.phoneNumber = phone;
        user.phoneVerified = verified;
        user.expertizeAreas = text(p.get("expertizeAreas"));
        user.systemTags = text(p.get("systemTags"));
        user.professionalHelp = "true".equals(p.get("professionalHelp"));
        user.location = text(p.get("location"));
        user.latitude = toDouble(p.get("latitude"), user.latitude);
        user.longitude = toDouble(p.get("longitude"), user.longitude);
        return ok("profile updated");
    }

    private Reply verifyPhone(User user, Map<String, String> p) {
        String phone = text(p.get("phoneNo")).trim();
        if (phone.isEmpty()) {
            return Reply.json(400, Json.obj("code", "", "error", true));
        }
        PhoneCode pc = new PhoneCode();
        pc.user = user;
        pc.code = String.format("%06d", random.nextInt(1_000_000));
        phoneCodes.put(phone, pc);
        AmuletServer.log("phone code for " + phone + " (user " + user.id + "): " + pc.code);
        return Reply.json(200, Json.obj("code", pc.code, "error", false));
    }

    private Reply systemTags(Map<String, String> p) {
        return Reply.json(200, Json.obj("error", false, "tags", SYSTEM_TAGS));
    }

    private Reply menu(Map<String, String> p) {
        List<Object> items = new ArrayList<>();
        for (String title : MENU) {
            items.add(Json.obj("title", title));
        }
        return Reply.json(200, Json.obj("error", false, "navItems", items));
    }

    private Reply register(Map<String, String> p) {
        User user = users.get(toLong(p.get("userId"), -1));
        if (user == null || text(p.get("regId")).isEmpty()) {
            return error(404, "no such user");
        }
        gcmIds.put(user.id, p.get("regId"));
        return ok("registered");
    }

    // ---- requests

    private Reply getRequests(User user, Map<String, String> p) {
        int start = (int) Math.max(0, toLong(p.get("startIndex"), 0));
        int size = (int) Math.max(0, toLong(p.get("offset"), 10));
        Set<Long> gone = dismissed.getOrDefault(user.id, Set.of());
        List<Request> visible = new ArrayList<>();
        List<Object> deletedIds = new ArrayList<>();
        for (Request r : requests.values()) {
            if (r.deleted || gone.contains(r.id)) {
                deletedIds.add(r.id);
            } else {
                visible.add(r);
            }
        }
        visible.sort(Comparator.comparingLong((Request r) -> r.id).reversed());
        List<Object> data = new ArrayList<>();
        for (Request r : visible.subList(Math.min(start, visible.size()), Math.min(start + size, visible.size()))) {
            data.add(requestJson(r));
        }
        List<Object> headers = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.owner == user || c.responder == user) {
                headers.add(headerJson(c));
            }
        }
        int unread = 0;
        for (Notice n : notices) {
            if (n.recipient == user && !n.read) {
                unread++;
            }
        }
        return Reply.json(200, Json.obj("error", false, "notifCount", String.valueOf(unread),
                "data", data, "deletedIds", deletedIds, "conversations", headers));
    }

    private Reply postRequest(User user, Map<String, String> p) {
        byte[] image = null;
        String encoded = text(p.get("imageUploaded"));
        if (!encoded.isBlank()) {
            try {
                image = Base64.getMimeDecoder().decode(encoded);
            } catch (IllegalArgumentException e) {
                return error(400, "image is not Base64");
            }
        }
        long now = now();
        Request r = new Request();
        r.id = ++lastId;
        r.owner = user;
        r.helpText = text(p.get("helpText"));
        r.tags = text(p.get("tags"));
        r.urgency = (int) toLong(p.get("urgency"), 1);
        r.actions = text(p.get("actions"));
        r.location = text(p.get("location"));
        r.latitude = toDouble(p.get("latitude"), 0);
        r.longitude = toDouble(p.get("longitude"), 0);
        r.createdDt = toLong(p.get("createdDt"), now);
        r.updatedDt = toLong(p.get("updatedDt"), r.createdDt);
        if (image != null) {
            r.imageName = "request" + r.id + ".jpg";
            images.put(r.imageName, image);
        }
        requests.put(r.id, r);
        return Reply.json(200, Json.obj("code", 100, "error", false, "message", "Request posted", "serverId", r.id));
    }

    /** The owner closes (isClosed=1, thanking those in whoHelped) or deletes (isDeleted=1) a request. */
    private Reply closeRequest(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("serverId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        if (r.owner != user) {
            return error(403, "not the owner of this request");
        }
        if ("1".equals(p.get("isClosed")) && !r.closed) {
            r.closed = true;
            for (String id : text(p.get("whoHelped")).split(",")) {
                User helper = users.get(toLong(id.trim(), -1));
                if (helper != null && helper != user && !r.whoHelped.contains(helper)) {
                    r.whoHelped.add(helper);
                    notify(helper, user, Notice.THANKS, r);
                }
            }
        }
        if ("1".equals(p.get("isDeleted"))) {
            r.deleted = true;
        }
        r.updatedDt = now();
        dropFromActLater(r);
        return ok("request updated");
    }

    private Reply showImage(Map<String, String> p) {
        String name = text(p.get("imageName"));
        byte[] bytes = images.get(name);
        if (bytes == null) {
            return error(404, "no such image");
        }
        return new Reply(200, name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    // ---- act later and dismissals

    private Reply actLaterList(User user, Map<String, String> p) {
        List<Object> data = new ArrayList<>();
        for (Long id : actLater.getOrDefault(user.id, Set.of())) {
            Request r = requests.get(id);
            if (!r.deleted && !r.closed) {
                data.add(requestJson(r));
            }
        }
        return Reply.json(200, Json.obj("error", false, "data", data));
    }

    private Reply actLaterAdd(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        if (!r.deleted && !r.closed) {
            actLater.computeIfAbsent(user.id, k -> new LinkedHashSet<>()).add(r.id);
        }
        return ok("added to act later");
    }

    private Reply actLaterRespond(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        actLater.getOrDefault(user.id, new LinkedHashSet<>()).remove(r.id);
        return ok("responded");
    }

    /** From the owner: deletes the request. From anyone else: dismisses it for that user. */
    private Reply actLaterDelete(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        if (r.owner == user) {
            r.deleted = true;
            r.updatedDt = now();
            dropFromActLater(r);
            return ok("request deleted");
        }
        dismissed.computeIfAbsent(user.id, k -> new LinkedHashSet<>()).add(r.id);
        actLater.getOrDefault(user.id, new LinkedHashSet<>()).remove(r.id);
        return ok("request dismissed");
    }

    private void dropFromActLater(Request r) {
        for (Set<Long> ids : actLater.values()) {
            ids.remove(r.id);
        }
    }

    // ---- responses: activity, conversations, shared contacts

    private Reply whoHelped(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        List<Object> data = new ArrayList<>();
        for (User u : responders(r)) {
            data.add(Json.obj("userId", u.id, "userName", u.name, "location", u.location));
        }
        return Reply.json(200, Json.obj("error", false, "data", data));
    }

    /** One entry per contact shared on the request, and one per conversation its responder wrote in. */
    private Reply activity(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.request == r) {
                data.add(activityJson(r, c.sharer, 1, "shareContact", c.createdDt));
            }
        }
        for (Conversation c : conversations) {
            if (c.request != r) {
                continue;
            }
            long last = -1;
            for (Message m : c.messages) {
                if (m.sender == c.responder) {
                    last = Math.max(last, m.createdDt);
                }
            }
            if (last >= 0) {
                data.add(activityJson(r, c.responder, 2, "message", last));
            }
        }
        data.sort(Comparator.comparingLong((Map<String, Object> a) -> (Long) a.get("createdDt")).reversed());
        return Reply.json(200, Json.obj("error", false, "data", data));
    }

    private Reply sendMessage(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        User responder = users.get(toLong(p.get("responderId"), -1));
        if (r == null || responder == null || responder == r.owner) {
            return error(404, "no such request or responder");
        }
        if (user != r.owner && user != responder) {
            return error(403, "not part of this conversation");
        }
        long now = now();
        Conversation c = conversation(r, r.owner.id, responder.id);
        if (c == null) {
            c = new Conversation();
            c.id = ++lastId;
            c.request = r;
            c.owner = r.owner;
            c.responder = responder;
            c.ownerName = orElse(p.get("ownerName"), r.owner.name);
            c.responderName = orElse(p.get("responderName"), responder.name);
            c.createdDt = now;
            conversations.add(c);
        }
        String text = text(p.get("message"));
        long created = toLong(p.get("createdDt"), now);
        for (Message m : c.messages) {
            if (m.sender == user && m.createdDt == created && m.text.equals(text)) {
                return ok("message already stored");
            }
        }
        Message m = new Message();
        m.id = ++lastId;
        m.sender = user;
        m.senderName = orElse(p.get("senderName"), user.name);
        m.text = text;
        m.createdDt = created;
        c.messages.add(m);
        c.lastMessage = text;
        c.updatedDt = now;
        notify(user == c.owner ? c.responder : c.owner, user, Notice.MESSAGE, r);
        return ok("message stored");
    }

    private Reply allMessages(User user, Map<String, String> p) {
        Conversation c = conversation(requests.get(toLong(p.get("requestId"), -1)),
                toLong(p.get("ownerUserId"), -1), toLong(p.get("responseUserId"), -1));
        List<Object> data = new ArrayList<>();
        if (c != null) {
            if (user != c.owner && user != c.responder) {
                return error(403, "not part of this conversation");
            }
            for (Message m : c.messages) {
                data.add(messageJson(c, m));
            }
        }
        return Reply.json(200, Json.obj("error", false, "code", 100, "data", data));
    }

    private Reply shareContact(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        String name = text(p.get("name"));
        String phone = text(p.get("phoneNumber"));
        for (Contact c : contacts) {
            if (c.request == r && c.sharer == user && c.name.equals(name) && c.phoneNumber.equals(phone)) {
                return ok("contact already shared");
            }
        }
        Contact c = new Contact();
        c.id = ++lastId;
        c.request = r;
        c.sharer = user;
        c.name = name;
        c.email = text(p.get("email"));
        c.phoneNumber = phone;
        c.serviceType = (int) toLong(p.get("serviceType"), 2);
        c.createdDt = now();
        contacts.add(c);
        notify(r.owner, user, Notice.CONTACT, r);
        return ok("contact shared");
    }

    /** The owner sees every contact shared on the request; anyone else sees those they shared. */
    private Reply sharedContacts(User user, Map<String, String> p) {
        Request r = requests.get(toLong(p.get("requestId"), -1));
        if (r == null) {
            return error(404, "no such request");
        }
        List<Object> data = new ArrayList<>();
        for (Contact c : contacts) {
            if (c.request == r && (user == r.owner || user == c.sharer)) {
                data.add(Json.obj("requestId", r.id, "name", c.name, "email", c.email,
                        "phoneNumber", c.phoneNumber, "serviceType", c.serviceType, "userId", c.sharer.id,
                        "userName", c.sharer.name, "createdDt", c.createdDt, "updatedDt", String.valueOf(c.createdDt)));
            }
        }
        return Reply.json(200, Json.obj("error", false, "data", data));
    }

    // ---- notifications

    private void notify(User recipient, User actor, int type, Request r) {
        if (recipient == actor) {
            return;
        }
        Notice n = new Notice();
        n.id = ++lastId;
        n.recipient = recipient;
        n.actor = actor;
        n.type = type;
        n.request = r;
        n.createdDt = now();
        notices.add(n);
    }

    /** The caller's notifications, newest first, pageSize of them from lastInd on. */
    private Reply notifications(User user, Map<String, String> p) {
        List<Notice> mine = new ArrayList<>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            if (notices.get(i).recipient == user) {
                mine.add(notices.get(i));
            }
        }
        int from = (int) Math.min(mine.size(), Math.max(0, toLong(p.get("lastInd"), 0)));
        int to = (int) Math.min(mine.size(), from + Math.max(0, toLong(p.get("pageSize"), 10)));
        List<Object> data = new ArrayList<>();
        for (Notice n : mine.subList(from, to)) {
            data.add(noticeJson(n));
        }
        return Reply.json(200, Json.obj("error", false, "hasMore", to < mine.size(), "dataList", data));
    }

    private Reply setRead(User user, Map<String, String> p) {
        long id = toLong(p.get("id"), -1);
        for (Notice n : notices) {
            if (n.id == id && n.recipient == user) {
                n.read = "1".equals(p.get("isRead")) || "true".equals(p.get("isRead"));
                return ok("notification updated");
            }
        }
        return error(404, "no such notification");
    }

    private Reply markAllRead(User user, Map<String, String> p) {
        for (Notice n : notices) {
            if (n.recipient == user) {
                n.read = true;
            }
        }
        return ok("notifications read");
    }

    // ---- the feedback service (doorbell.io/api/applications/{id}/...), reached by the feedback dialog

    /** The library shows a successful reply's body to the user, and cannot read an empty one. */
    private Reply feedbackService(String verb, Map<String, String> p) {
        if (!"submit".equals(verb)) {
            return Reply.text(201, "Counted");
        }
        feedback.add(Map.copyOf(p));
        AmuletServer.log("feedback from " + text(p.get("name")) + " <" + text(p.get("email")) + ">: "
                + text(p.get("message")) + " " + text(p.get("properties")));
        return Reply.text(201, "Thank you for your feedback");
    }

    // ---- pages for a browser

    private Reply requestPage(String idText) {
        Request r = requests.get(toLong(idText, -1));
        if (r == null || r.deleted) {
            return Reply.html(404, "<!DOCTYPE html><html><body><p>This request is not available.</p></body></html>");
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Request</title></head><body>");
        html.append("<h1>").append(escape(r.helpText)).append("</h1>");
        html.append("<p>Posted by ").append(escape(r.owner.name));
        if (!r.location.isEmpty() && !"Not Available".equals(r.location)) {
            html.append(", ").append(escape(r.location));
        }
        html.append("</p>");
        if (!r.tags.isEmpty()) {
            html.append("<p>Tags: ").append(escape(r.tags)).append("</p>");
        }
        if (r.imageName != null) {
            html.append("<p><img alt=\"\" src=\"/showImage?imageName=").append(r.imageName).append("&amp;size=large\"></p>");
        }
        if (r.closed) {
            html.append("<p>This request is closed.</p>");
        }
        return Reply.html(200, html.append("</body></html>").toString());
    }

    private Reply privacyPage() {
        return Reply.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Privacy policy</title></head><body>"
                + "<h1>Privacy policy</h1>"
                + "<p>This server keeps what the app sends it: your name, e-mail, picture address and sign-in id, "
                + "the profile you fill in (phone number, tags, expertise, location), the requests you post with "
                + "their photos, your messages, the contacts you share and the notifications made from them.</p>"
                + "<p>Your phone number is shown to people who want to call you about a request you posted. "
                + "Everything is held in memory only, and is gone when the server stops.</p>"
                + "</body></html>");
    }

    // ---- JSON shapes the app reads

    private static Map<String, Object> userJson(User u, String token) {
        return Json.obj("userid", u.id, "sessionToken", token, "name", u.name, "email", u.email,
                "imageUrl", u.imageUrl, "location", u.location, "latitude", u.latitude, "longitude", u.longitude,
                "phoneNumber", u.phoneNumber, "phoneVerified", u.phoneVerified, "professionalHelp", u.professionalHelp,
                "expertizeAreas", u.expertizeAreas, "profession", u.profession, "systemTags", u.systemTags);
    }

    private Map<String, Object> requestJson(Request r) {
        return Json.obj("serverId", r.id, "helpText", r.helpText, "tags", r.tags, "urgency", r.urgency,
                "actions", r.actions, "location", r.location, "latitude", r.latitude, "longitude", r.longitude,
                "isClosed", r.closed ? 1 : 0, "isDeleted", r.deleted ? 1 : 0, "createdDt", r.createdDt,
                "updatedDt", r.updatedDt, "imageUrl", r.imageName, "userId", r.owner.id, "user", r.owner.name,
                "userImage", r.owner.imageUrl, "userPhone", r.owner.phoneNumber,
                "phoneVerified", r.owner.phoneVerified, "resCount", responders(r).size());
    }

    private static Map<String, Object> headerJson(Conversation c) {
        return Json.obj("id", c.id, "requestId", c.request.id, "ownerUserId", c.owner.id,
                "ownerUserName", c.ownerName, "responseUserId", c.responder.id, "responseUserName", c.responderName,
                "responseUserImage", c.responder.imageUrl, "lastMessage", c.lastMessage,
                "createdDt", c.createdDt, "updatedDt", c.updatedDt);
    }

    private static Map<String, Object> messageJson(Conversation c, Message m) {
        return Json.obj("id", m.id, "responseMessageId", c.id, "senderId", m.sender.id, "senderName", m.senderName,
                "message", m.text, "createdDt", m.createdDt, "requestId", c.request.id,
                "requestText", c.request.helpText, "ownerId", c.owner.id, "ownerName", c.ownerName,
                "responderId", c.responder.id, "responderName", c.responderName,
                "responderImage", c.responder.imageUrl);
    }

    private static Map<String, Object> activityJson(Request r, User actor, int type, String typeName, long when) {
        return Json.obj("requestId", r.id, "owner", r.owner.id, "userImage", actor.imageUrl,
                "userName", actor.name, "activityType", type, "activityTypeName", typeName, "createdDt", when,
                "createdBy", actor.id, "updatedBy", actor.id, "updatedDt", String.valueOf(when));
    }

    private static Map<String, Object> noticeJson(Notice n) {
        Request r = n.request;
        return Json.obj("id", String.valueOf(n.id), "notificationType", String.valueOf(n.type),
                "requestId", String.valueOf(r.id), "requestText", r.helpText,
                "requestOwnerId", String.valueOf(r.owner.id), "notificationOwnerId", String.valueOf(n.recipient.id),
                "userId", String.valueOf(n.actor.id), "userName", n.actor.name, "userImageUrl", n.actor.imageUrl,
                "createdDt", String.valueOf(n.createdDt), "isRead", n.read,
                "requestIsClosed", r.closed ? "1" : "0", "requestIsDeleted", r.deleted ? "1" : "0");
    }

    // ---- helpers

    /** Users other than the owner who wrote in a conversation on the request or shared a contact on it. */
    private List<User> responders(Request r) {
        Set<User> found = new LinkedHashSet<>();
        for (Conversation c : conversations) {
            if (c.request == r) {
                for (Message m : c.messages) {
                    if (m.sender != r.owner) {
                        found.add(m.sender);
                    }
                }
            }
        }
        for (Contact c : contacts) {
            if (c.request == r && c.sharer != r.owner) {
                found.add(c.sharer);
            }
        }
        return new ArrayList<>(found);
    }

    private Conversation conversation(Request r, long ownerId, long responderId) {
        for (Conversation c : conversations) {
            if (c.request == r && c.owner.id == ownerId && c.responder.id == responderId) {
                return c;
            }
        }
        return null;
    }

    private User session(Map<String, String> p) {
        String token = p.get("sessionToken");
        return token == null ? null : sessions.get(token);
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Reply ok(String message) {
        return Reply.json(200, Json.obj("error", false, "code", 100, "message", message));
    }

    private static Reply error(int status, String message) {
        return Reply.json(status, Json.obj("error", true, "code", status, "message", message));
    }

    private static Reply unauthorized() {
        return error(401, "unknown session token");
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static String orElse(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }

    private static long toLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double toDouble(String s, double fallback) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? fallback : d;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A plain grey head-and-shoulders picture. */
    private static byte[] avatar() {
        int size = 96;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double hx = x - 48;
                double hy = y - 38;
                double sx = (x - 48) / 36.0;
                double sy = (y - 100) / 34.0;
                boolean person = hx * hx + hy * hy <= 18 * 18 || sx * sx + sy * sy <= 1;
                img.setRGB(x, y, person ? 0x9E9E9E : 0xE0E0E0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
