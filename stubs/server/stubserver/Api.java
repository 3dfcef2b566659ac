// Stand-in replacement for Site Tracker's JSON-over-HTTP API server, which can't be had here.
// This file holds the endpoint logic: every reply is computed from the request and the in-memory
// JSON store (seed.json plus what earlier calls stored). ApiServer calls it with the store locked.
//
// Store (ApiServer.data()), top-level arrays:
//   users          id, username, password, name, email, mobile, company_name, is_company, role_id,
//                  role_name, user_type, status (1 active, 0 blocked), owner_id, pan_number,
//                  aadhar_number, firebase_token, token (made at login or registration)
//   signups        pending sign-ups from send_otp: mobile, otp, data (the sign-up fields)
//   projects       project and site details shared by the assignments (keyed by project_id)
//   assignments    survey assignments: WorkId, user_id, project_id, custom_form_id, status, ...
//   orders         material orders: order_id, WorkId, user_id, project_id, status, ...,
//                  items (id, item_id, item_name, item_code, u_o_m, item_price, ordered_qty,
//                  good_qty, damage_qty, remarks, photo)
//   questionnaires forms: form_id, form_name, form_code, form_fields (the questions)
//   answers        user_id, project_id, form_id, form_code, workflow_id, stage_id, substage_id,
//                  ques_id (the question's q_field_name), ques_type, answer, note, images, updated_at
//   reminders      id, user_id, order_id, reminder_date, reminder_time, subject, data, status
//   files          file_name, original_name, user_id, size, uploaded_at
// Assignment/order status: 1 new, 2 in progress, 3 submitted/received, 4 approved, 5 rejected.
// project_list's project_status "new assignment" = status 1, "in-progress" = status 2 and above.
//
// verify_otp_and_register takes the sign-up fields saved by the sign-up screen plus the typed
// one-time code in the field "otp"; the pending sign-up is found by "mobile".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Api {

    static final Set<String> ENDPOINTS = Set.of("login", "send_otp", "verify_otp_and_register",
            "project_list", "project_questionnaire", "question_file_upload", "submit_questionnaire",
            "get_project_order_details", "recived_project_order_details", "project_order_close",
            "update_profile", "reminder_list", "update_reminder", "delete_reminder");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm").withResolverStyle(ResolverStyle.STRICT);

    private final ApiServer server;
    private final JsonObject db;
    private int fileCounter = 0;

    Api(ApiServer server) {
        this.server = server;
        this.db = server.data();
    }

    JsonObject call(String endpoint, JsonObject p, Map<String, ApiServer.Upload> files) throws IOException {
        switch (endpoint) {
            case "login": return login(p);
            case "send_otp": return sendOtp(p);
            case "verify_otp_and_register": return register(p);
            default: break;
        }
        JsonObject user = userByToken(str(p, "token"));
        if (user == null) return fail("Invalid or expired token, please log in again");
        switch (endpoint) {
            case "project_list": return projectList(user, p);
            case "project_questionnaire": return questionnaire(user, p);
            case "question_file_upload": return fileUpload(user, files);
            case "submit_questionnaire": return submit(user, p);
            case "get_project_order_details": return orderDetails(user, p);
            case "recived_project_order_details": return receiveItem(user, p);
            case "project_order_close": return closeOrder(user, p);
            case "update_profile": return updateProfile(user, p);
            case "reminder_list": return reminderList(user);
            case "update_reminder": return updateReminder(user, p);
            case "delete_reminder": return deleteReminder(user, p);
            default: return fail("Unknown endpoint: " + endpoint);
        }
    }

    boolean isStoredFile(String name) {
        return find(arr("files"), f -> name.equals(str(f, "file_name"))) != null;
    }

    // ---- users ----

    private JsonObject login(JsonObject p) {
        String username = str(p, "username");
        String password = str(p, "password");
        if (isEmpty(username) || isEmpty(password)) return fail("Username and password are required");
        JsonObject u = find(arr("users"), x -> username.trim().equalsIgnoreCase(str(x, "username")));
        if (u == null || !password.equals(str(u, "password"))) return fail("Invalid username or password");
        if (intOf(u, "status", 1) != 1) return fail("This account is not active");
        if (isEmpty(str(u, "token"))) u.addProperty("token", newToken());
        return userReply(u, "Login successful");
    }

    private JsonObject sendOtp(JsonObject p) {
        String err = signUpErrors(p);
        if (err != null) return fail(err);
        String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
        String mobile = str(p, "mobile").trim();
        JsonArray signups = arr("signups");
        removeAll(signups, s -> mobile.equals(str(s, "mobile")));
        JsonObject pending = new JsonObject();
        pending.addProperty("mobile", mobile);
        pending.addProperty("otp", otp);
        pending.addProperty("created_at", now());
        JsonObject data = p.deepCopy();
        data.remove("otp");
        pending.add("data", data);
        signups.add(pending);
        // the real server sends the code by SMS; this replacement prints it on its console
        System.out.println("SMS to " + mobile + ": your sign-up code is " + otp);
        return ok("OTP sent to " + mobile);
    }

    private JsonObject register(JsonObject p) {
        String mobile = str(p, "mobile");
        String otp = str(p, "otp");
        if (isEmpty(mobile)) return fail("Mobile number is required");
        if (isEmpty(otp)) return fail("Please enter the OTP");
        JsonObject pending = find(arr("signups"), s -> mobile.trim().equals(str(s, "mobile")));
        if (pending == null) return fail("No sign-up is waiting for this mobile number, please request a new OTP");
        if (!otp.trim().equals(str(pending, "otp"))) return fail("Invalid OTP");
        JsonObject d = pending.getAsJsonObject("data");
        String err = signUpErrors(d);
        if (err != null) return fail(err);
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId(arr("users"), "id"));
        u.addProperty("username", str(d, "username").trim());
        u.addProperty("password", str(d, "password"));
        u.addProperty("name", str(d, "name").trim());
        u.addProperty("email", str(d, "email").trim());
        u.addProperty("mobile", str(d, "mobile").trim());
        int isCompany = intOf(d, "is_company", 0);
        u.addProperty("is_company", isCompany);
        u.addProperty("company_name", isCompany == 1 ? orEmpty(str(d, "company_name")).trim() : "");
        u.addProperty("role_id", intOf(d, "role_id", 0));
        u.addProperty("role_name", "Field Engineer");
        u.addProperty("user_type", intOf(d, "user_type", 1));
        u.addProperty("status", 1);
        u.addProperty("owner_id", 0);
        u.addProperty("pan_number", "");
        u.addProperty("aadhar_number", "");
        u.addProperty("firebase_token", "");
        u.addProperty("token", newToken());
        u.addProperty("created_at", now());
        arr("users").add(u);
        removeAll(arr("signups"), s -> s == pending);
        return userReply(u, "Registration successful");
    }

    /** The checks of the sign-up form, plus: username and mobile not taken. */
    private String signUpErrors(JsonObject p) {
        List<String> e = new ArrayList<>();
        String username = orEmpty(str(p, "username")).trim();
        String mobile = orEmpty(str(p, "mobile")).trim();
        if (isEmpty(str(p, "name"))) e.add("Name is required");
        if (username.length() < 4) e.add("Username must have at least 4 characters");
        if (!mobile.matches("\\d{10}")) e.add("Mobile number must have 10 digits");
        if (!validEmail(str(p, "email"))) e.add("A valid email is required");
        String password = orEmpty(str(p, "password"));
        if (password.length() < 6) e.add("Password must have at least 6 characters");
        if (!password.equals(orEmpty(str(p, "confirm_password")))) e.add("Password and confirm password must match");
        if (intOf(p, "is_company", 0) == 1 && isEmpty(str(p, "company_name"))) e.add("Company name is required");
        if (intOf(p, "terms_and_conditions", 0) != 1) e.add("You need to accept the terms and conditions");
        if (!username.isEmpty() && find(arr("users"), u -> username.equalsIgnoreCase(str(u, "username"))) != null)
            e.add("Username is already taken");
        if (!mobile.isEmpty() && find(arr("users"), u -> mobile.equals(str(u, "mobile"))) != null)
            e.add("Mobile number is already registered");
        return e.isEmpty() ? null : String.join("\n", e);
    }

    private JsonObject updateProfile(JsonObject user, JsonObject p) {
        String name = orEmpty(str(p, "name")).trim();
        String username = orEmpty(str(p, "username")).trim();
        String email = orEmpty(str(p, "email")).trim();
        String mobile = orEmpty(str(p, "mobile")).trim();
        String company = orEmpty(str(p, "company_name")).trim();
        int id = intOf(user, "id", 0);
        List<String> e = new ArrayList<>();
        if (name.isEmpty()) e.add("Name is required");
        if (username.length() < 4) e.add("Username must have at least 4 characters");
        if (!mobile.matches("\\d{10}")) e.add("Mobile number must have 10 digits");
        if (!validEmail(email)) e.add("A valid email is required");
        if (intOf(user, "is_company", 0) == 1 && company.isEmpty()) e.add("Company name is required");
        if (find(arr("users"), u -> intOf(u, "id", 0) != id && username.equalsIgnoreCase(str(u, "username"))) != null)
            e.add("Username is already taken");
        if (find(arr("users"), u -> intOf(u, "id", 0) != id && mobile.equals(str(u, "mobile"))) != null)
            e.add("Mobile number is already registered");
        if (!e.isEmpty()) return fail(String.join("\n", e));
        user.addProperty("name", name);
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("mobile", mobile);
        if (p.has("company_name")) user.addProperty("company_name", company);
        return userReply(user, "Profile updated");
    }

    private JsonObject userReply(JsonObject u, String message) {
        JsonObject d = u.deepCopy();
        d.remove("password");
        d.addProperty("user_id", intOf(u, "id", 0));
        JsonObject r = ok(message);
        r.add("data", d);
        return r;
    }

    private JsonObject userByToken(String token) {
        if (isEmpty(token)) return null;
        JsonObject u = find(arr("users"), x -> token.equals(str(x, "token")));
        return u != null && intOf(u, "status", 1) == 1 ? u : null;
    }

    // ---- assignments ----

    private JsonObject projectList(JsonObject user, JsonObject p) {
        String filter = orEmpty(str(p, "project_status")).trim().toLowerCase();
        Predicate<JsonObject> keep;
        if (filter.isEmpty()) keep = x -> true;
        else if (filter.equals("new assignment")) keep = x -> intOf(x, "status", 1) == 1;
        else if (filter.equals("in-progress")) keep = x -> intOf(x, "status", 1) >= 2;
        else return fail("Unknown project_status: " + str(p, "project_status"));
        int pageIndex = intOf(p, "page_index", 0);
        int pageSize = intOf(p, "page_size", 80);
        if (pageIndex < 0) return fail("page_index must be 0 or more");
        if (pageSize <= 0) pageSize = 80;
        int uid = intOf(user, "id", 0);
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : objects(arr("assignments"))) {
            if (intOf(a, "user_id", 0) == uid && keep.test(a)) all.add(asSurvey(a));
        }
        for (JsonObject o : objects(arr("orders"))) {
            if (intOf(o, "user_id", 0) == uid && keep.test(o)) all.add(asSurvey(o));
        }
        JsonArray page = new JsonArray();
        long from = (long) pageIndex * pageSize;
        for (long i = from; i < all.size() && i < from + pageSize; i++) page.add(all.get((int) i));
        JsonObject r = ok(page.size() + " of " + all.size() + " assignments");
        r.add("data", page);
        r.addProperty("total", all.size());
        r.addProperty("page_index", pageIndex);
        r.addProperty("page_size", pageSize);
        return r;
    }

    /** An assignment or order joined with its project and site, in the shape of model/Survey. */
    private JsonObject asSurvey(JsonObject a) {
        JsonObject s = new JsonObject();
        JsonObject project = find(arr("projects"), x -> intOf(x, "project_id", 0) == intOf(a, "project_id", -1));
        if (project != null) for (Map.Entry<String, JsonElement> e : project.entrySet()) s.add(e.getKey(), e.getValue().deepCopy());
        for (Map.Entry<String, JsonElement> e : a.entrySet()) {
            if (!e.getKey().equals("items")) s.add(e.getKey(), e.getValue().deepCopy());
        }
        return s;
    }

    private JsonObject questionnaire(JsonObject user, JsonObject p) {
        JsonObject a = surveyOf(user, p);
        if (a == null) return fail("No survey of yours has project_id " + str(p, "project_id"));
        String formId = str(a, "custom_form_id");
        String asked = str(p, "custom_form_id");
        if (!isEmpty(asked) && !asked.equals(formId)) return fail("This survey uses form " + formId + ", not " + asked);
        JsonObject form = formById(formId);
        if (form == null) return fail("Form " + formId + " not found");
        int uid = intOf(user, "id", 0);
        int projectId = intOf(a, "project_id", 0);
        JsonArray fields = new JsonArray();
        for (JsonObject q : objects(form.getAsJsonArray("form_fields"))) {
            JsonObject f = q.deepCopy();
            if (!f.has("option")) f.add("option", new JsonArray());
            JsonObject ans = answerOf(uid, projectId, formId, str(q, "q_field_name"));
            f.addProperty("isAnswered", ans != null);
            f.addProperty("answer", ans == null ? "" : orEmpty(str(ans, "answer")));
            f.addProperty("note", ans == null ? "" : orEmpty(str(ans, "note")));
            f.addProperty("images", ans == null ? "" : orEmpty(str(ans, "images")));
            fields.add(f);
        }
        JsonObject d = new JsonObject();
        d.addProperty("number_of_question", fields.size());
        d.addProperty("form_id", intOf(form, "form_id", 0));
        d.addProperty("form_name", str(form, "form_name"));
        d.addProperty("form_code", str(form, "form_code"));
        d.add("form_fields", fields);
        d.addProperty("current_stage_id", intOf(a, "stage_id", 0));
        d.addProperty("current_substage_id", intOf(a, "substage_id", 0));
        d.addProperty("user_id", uid);
        d.addProperty("project_id", projectId);
        d.addProperty("workflow_id", intOf(a, "workflow_id", 0));
        JsonObject r = ok("Questionnaire loaded");
        r.add("data", d);
        r.addProperty("imgurl", server.imgUrl());
        return r;
    }

    private JsonObject fileUpload(JsonObject user, Map<String, ApiServer.Upload> files) throws IOException {
        ApiServer.Upload up = files.get("uploaded_file");
        if (up == null) return fail("No file in uploaded_file");
        if (up.bytes.length == 0) return fail("The uploaded file is empty");
        String ext = "";
        int dot = up.fileName.lastIndexOf('.');
        if (dot >= 0) ext = up.fileName.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "");
        if (ext.isEmpty() || ext.length() > 8) ext = "bin";
        String name;
        do {
            name = "file_" + System.currentTimeMillis() + "_" + (++fileCounter) + "." + ext.toLowerCase();
        } while (isStoredFile(name));
        Files.write(server.uploadDir().resolve(name), up.bytes);
        JsonObject f = new JsonObject();
        f.addProperty("file_name", name);
        f.addProperty("original_name", up.fileName);
        f.addProperty("user_id", intOf(user, "id", 0));
        f.addProperty("size", up.bytes.length);
        f.addProperty("uploaded_at", now());
        arr("files").add(f);
        JsonObject r = ok("File uploaded");
        r.addProperty("file_name", name);
        r.addProperty("imgurl", server.imgUrl());
        return r;
    }

    private JsonObject submit(JsonObject user, JsonObject p) {
        JsonObject a = surveyOf(user, p);
        if (a == null) return fail("No survey of yours has project_id " + str(p, "project_id"));
        String formId = str(a, "custom_form_id");
        if (!isEmpty(str(p, "form_id")) && !str(p, "form_id").equals(formId))
            return fail("This survey uses form " + formId + ", not " + str(p, "form_id"));
        JsonObject form = formById(formId);
        if (form == null) return fail("Form " + formId + " not found");
        if (!isEmpty(str(p, "form_code")) && !str(p, "form_code").equals(str(form, "form_code")))
            return fail("Form code " + str(p, "form_code") + " does not match form " + formId);
        if (intOf(a, "status", 1) == 4) return fail("This survey is already approved");
        JsonElement dataEl = p.get("data");
        if (dataEl != null && dataEl.isJsonPrimitive()) {
            try {
                dataEl = JsonParser.parseString(dataEl.getAsString());
            } catch (RuntimeException e) {
                return fail("data must be a list of answers");
            }
        }
        if (dataEl == null || !dataEl.isJsonArray() || dataEl.getAsJsonArray().size() == 0)
            return fail("No answers in data");
        // check every answer first, then store them all
        List<JsonObject[]> checked = new ArrayList<>();
        for (JsonElement el : dataEl.getAsJsonArray()) {
            if (!el.isJsonObject()) return fail("Each answer must be an object");
            JsonObject item = el.getAsJsonObject();
            String qid = str(item, "ques_id");
            JsonObject q = find(form.getAsJsonArray("form_fields"), x -> qid != null && qid.equals(str(x, "q_field_name")));
            if (q == null) return fail("Unknown question: " + qid);
            String type = str(item, "ques_type");
            if (!isEmpty(type) && !type.equalsIgnoreCase(str(q, "q_type")))
                return fail("Question " + qid + " is of type " + str(q, "q_type") + ", not " + type);
            String err = answerError(q, orEmpty(str(item, "answer")).trim(), orEmpty(str(item, "images")));
            if (err != null) return fail(str(q, "q_name") + ": " + err);
            checked.add(new JsonObject[]{q, item});
        }
        int uid = intOf(user, "id", 0);
        int projectId = intOf(a, "project_id", 0);
        JsonArray answers = arr("answers");
        for (JsonObject[] pair : checked) {
            JsonObject q = pair[0];
            JsonObject item = pair[1];
            String qid = str(q, "q_field_name");
            JsonObject ans = answerOf(uid, projectId, formId, qid);
            if (ans == null) {
                ans = new JsonObject();
                answers.add(ans);
            }
            ans.addProperty("user_id", uid);
            ans.addProperty("project_id", projectId);
            ans.addProperty("form_id", intOf(form, "form_id", 0));
            ans.addProperty("form_code", str(form, "form_code"));
            ans.addProperty("workflow_id", intOf(a, "workflow_id", 0));
            ans.addProperty("stage_id", intOf(a, "stage_id", 0));
            ans.addProperty("substage_id", intOf(a, "substage_id", 0));
            ans.addProperty("ques_id", qid);
            ans.addProperty("ques_type", str(q, "q_type"));
            ans.addProperty("answer", orEmpty(str(item, "answer")).trim());
            ans.addProperty("note", orEmpty(str(item, "note")));
            ans.addProperty("images", joinNames(orEmpty(str(item, "images"))));
            ans.addProperty("updated_at", now());
        }
        a.addProperty("status", 2);
        int answered = 0;
        for (JsonObject q : objects(form.getAsJsonArray("form_fields"))) {
            if (answerOf(uid, projectId, formId, str(q, "q_field_name")) != null) answered++;
        }
        JsonObject r = ok(checked.size() == 1 ? "Answer saved" : checked.size() + " answers saved");
        JsonObject d = new JsonObject();
        d.addProperty("answered", answered);
        d.addProperty("total", form.getAsJsonArray("form_fields").size());
        r.add("data", d);
        return r;
    }

    /** Checks one answer against its question; null when it is fine. */
    private String answerError(JsonObject q, String answer, String images) {
        String type = orEmpty(str(q, "q_type")).toLowerCase();
        List<String> names = names(images);
        for (String n : names) if (!isStoredFile(n)) return "unknown file " + n;
        if (type.equals("image-upload")) {
            return names.isEmpty() ? "please add images" : null;
        }
        if (answer.isEmpty()) return "the answer is empty";
        if (bool(q, "isPhotoRequired") && names.isEmpty()) return "photo/file required";
        switch (type) {
            case "geo-location": {
                String[] ll = answer.split(",");
                try {
                    if (ll.length == 2 && Math.abs(Double.parseDouble(ll[0].trim())) <= 90
                            && Math.abs(Double.parseDouble(ll[1].trim())) <= 180) return null;
                } catch (NumberFormatException ignored) {
                }
                return "location must be \"latitude,longitude\"";
            }
            case "yes-no":
                return answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("no") ? null : "answer must be Yes or No";
            case "checkbox": {
                JsonElement el;
                try {
                    el = JsonParser.parseString(answer);
                } catch (RuntimeException e) {
                    return "answer must be a list of option values";
                }
                if (!el.isJsonArray() || el.getAsJsonArray().size() == 0) return "answer must be a list of option values";
                for (JsonElement v : el.getAsJsonArray()) {
                    if (optionOf(q, v.isJsonPrimitive() ? v.getAsString() : "") == null) return "no option " + v;
                }
                return null;
            }
            case "radio":
            case "dropdown":
                return optionOf(q, answer) == null ? "no option " + answer : null;
            case "date":
                try {
                    LocalDate.parse(answer, DATE);
                    return null;
                } catch (RuntimeException e) {
                    return "date must be yyyy-MM-dd";
                }
            case "time":
                try {
                    LocalTime.parse(answer, TIME);
                    return null;
                } catch (RuntimeException e) {
                    return "time must be HH:mm";
                }
            default:
                return null;
        }
    }

    /** The option whose value (or, failing that, name) is the given text. */
    private JsonObject optionOf(JsonObject q, String v) {
        JsonArray options = q.has("option") ? q.getAsJsonArray("option") : new JsonArray();
        JsonObject o = find(options, x -> v.trim().equals(str(x, "value")));
        return o != null ? o : find(options, x -> v.trim().equalsIgnoreCase(str(x, "name")));
    }

    private JsonObject surveyOf(JsonObject user, JsonObject p) {
        String projectId = str(p, "project_id");
        int uid = intOf(user, "id", 0);
        return find(arr("assignments"), a -> intOf(a, "user_id", 0) == uid && str(a, "project_id").equals(projectId));
    }

    private JsonObject formById(String formId) {
        return find(arr("questionnaires"), f -> str(f, "form_id").equals(formId));
    }

    private JsonObject answerOf(int uid, int projectId, String formId, String qid) {
        return find(arr("answers"), x -> intOf(x, "user_id", 0) == uid && intOf(x, "project_id", 0) == projectId
                && str(x, "form_id").equals(formId) && str(x, "ques_id").equals(qid));
    }

    // ---- material orders ----

    private JsonObject orderOf(JsonObject user, JsonObject p) {
        String orderId = str(p, "project_order_id");
        int uid = intOf(user, "id", 0);
        return find(arr("orders"), o -> intOf(o, "user_id", 0) == uid && str(o, "order_id").equals(orderId));
    }

    private String orderError(JsonObject o, JsonObject p) {
        if (o == null) return "No order of yours has project_order_id " + str(p, "project_order_id");
        if (!isEmpty(str(p, "project_id")) && !str(p, "project_id").equals(str(o, "project_id")))
            return "Order " + str(o, "order_id") + " is not part of project " + str(p, "project_id");
        return null;
    }

    private JsonObject orderDetails(JsonObject user, JsonObject p) {
        JsonObject o = orderOf(user, p);
        String err = orderError(o, p);
        if (err != null) return fail(err);
        JsonObject d = new JsonObject();
        for (String k : new String[]{"order_id", "WorkId", "project_id", "status", "is_direct_purchase",
                "order_requested_date", "order_recived_date"}) {
            if (o.has(k)) d.add(k, o.get(k).deepCopy());
        }
        JsonArray items = new JsonArray();
        for (JsonObject it : objects(o.getAsJsonArray("items"))) items.add(asMaterial(o, it));
        d.add("order_items", items);
        JsonObject r = ok(items.size() + " items");
        r.add("data", d);
        r.addProperty("imgurl", server.imgUrl());
        return r;
    }

    private JsonObject asMaterial(JsonObject order, JsonObject it) {
        JsonObject m = it.deepCopy();
        m.addProperty("project_material_order_id", intOf(order, "order_id", 0));
        for (String k : new String[]{"good_qty", "damage_qty", "remarks", "photo"}) {
            if (!m.has(k) || m.get(k).isJsonNull()) m.addProperty(k, "");
        }
        return m;
    }

    private JsonObject receiveItem(JsonObject user, JsonObject p) {
        JsonObject o = orderOf(user, p);
        String err = orderError(o, p);
        if (err != null) return fail(err);
        if (intOf(o, "status", 1) >= 3) return fail("Order " + str(o, "order_id") + " is already received");
        String itemId = str(p, "project_order_item_id");
        JsonObject it = find(o.getAsJsonArray("items"), x -> str(x, "id").equals(itemId));
        if (it == null) return fail("Order " + str(o, "order_id") + " has no item " + itemId);
        String received = orEmpty(str(p, "receive_qty")).trim();
        String damaged = orEmpty(str(p, "damage_qty")).trim();
        String photo = orEmpty(str(p, "photo")).trim();
        if (!received.matches("\\d+") || Integer.parseInt(received) <= 0)
            return fail("Please enter the received quantity (a whole number above 0)");
        if (!damaged.isEmpty() && !damaged.matches("\\d+"))
            return fail("Damaged quantity must be a whole number");
        if (!damaged.isEmpty() && Integer.parseInt(damaged) > 0 && photo.isEmpty())
            return fail("Please add a photo as proof of the damage");
        if (!photo.isEmpty() && !isStoredFile(photo)) return fail("Unknown photo file " + photo);
        it.addProperty("good_qty", String.valueOf(Integer.parseInt(received)));
        it.addProperty("damage_qty", damaged.isEmpty() ? "" : String.valueOf(Integer.parseInt(damaged)));
        it.addProperty("remarks", orEmpty(str(p, "remarks")));
        it.addProperty("photo", photo);
        it.addProperty("updated_at", now());
        o.addProperty("status", 2);
        JsonObject r = ok("Quantity updated for " + str(it, "item_name"));
        r.add("data", asMaterial(o, it));
        return r;
    }

    private JsonObject closeOrder(JsonObject user, JsonObject p) {
        JsonObject o = orderOf(user, p);
        String err = orderError(o, p);
        if (err != null) return fail(err);
        if (intOf(o, "status", 1) >= 3) return fail("Order " + str(o, "order_id") + " is already received");
        if (find(o.getAsJsonArray("items"), x -> !isEmpty(str(x, "good_qty"))) == null)
            return fail("Record the received quantity of at least one item before closing the order");
        o.addProperty("status", 3);
        o.addProperty("order_recived_date", now());
        JsonObject r = ok("Order " + str(o, "order_id") + " marked as received");
        r.add("data", asSurvey(o));
        return r;
    }

    // ---- reminders ----

    private JsonObject reminderList(JsonObject user) {
        int uid = intOf(user, "id", 0);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject r : objects(arr("reminders"))) if (intOf(r, "user_id", 0) == uid) mine.add(r);
        mine.sort(Comparator.comparing(r -> orEmpty(str(r, "reminder_date")) + " " + orEmpty(str(r, "reminder_time"))));
        JsonArray list = new JsonArray();
        for (JsonObject r : mine) {
            JsonObject n = new JsonObject();
            n.addProperty("id", intOf(r, "id", 0));
            n.addProperty("order_id", str(r, "order_id"));
            JsonObject o = find(arr("orders"), x -> str(x, "order_id").equals(str(r, "order_id")));
            JsonObject project = o == null ? null : find(arr("projects"), x -> str(x, "project_id").equals(str(o, "project_id")));
            n.addProperty("order_name", project == null ? "Order #" + str(r, "order_id")
                    : str(project, "project_name") + " #" + str(r, "order_id"));
            n.addProperty("reminder_date", str(r, "reminder_date"));
            n.addProperty("reminder_time", str(r, "reminder_time"));
            n.addProperty("subject", str(r, "subject"));
            n.addProperty("data", str(r, "data"));
            n.addProperty("status", str(r, "status"));
            list.add(n);
        }
        JsonObject reply = ok(list.size() + " reminders");
        reply.add("data", list);
        return reply;
    }

    private JsonObject updateReminder(JsonObject user, JsonObject p) {
        int uid = intOf(user, "id", 0);
        String id = str(p, "reminder_id");
        JsonObject r = find(arr("reminders"), x -> intOf(x, "user_id", 0) == uid && str(x, "id").equals(id));
        if (r == null) return fail("Reminder not found");
        String orderId = orEmpty(str(p, "bid_id")).trim();
        if (!orderId.isEmpty() && find(arr("orders"), o -> intOf(o, "user_id", 0) == uid && str(o, "order_id").equals(orderId)) == null)
            return fail("No order of yours has id " + orderId);
        String date = orEmpty(str(p, "reminder_date")).trim();
        String time = orEmpty(str(p, "reminder_time")).trim();
        String subject = orEmpty(str(p, "subject")).trim();
        LocalDateTime when;
        try {
            when = LocalDateTime.of(LocalDate.parse(date, DATE), LocalTime.parse(time, TIME));
        } catch (RuntimeException e) {
            return fail("reminder_date must be yyyy-MM-dd and reminder_time HH:mm");
        }
        if (subject.isEmpty()) return fail("Subject is required");
        if (!when.isAfter(LocalDateTime.now())) return fail("Reminder time must be later than now");
        if (!orderId.isEmpty()) r.addProperty("order_id", orderId);
        r.addProperty("reminder_date", when.toLocalDate().toString());
        r.addProperty("reminder_time", when.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")));
        r.addProperty("subject", subject);
        r.addProperty("data", orEmpty(str(p, "data")));
        if (!isEmpty(str(p, "status"))) r.addProperty("status", str(p, "status"));
        r.addProperty("updated_at", now());
        return ok("Reminder updated");
    }

    private JsonObject deleteReminder(JsonObject user, JsonObject p) {
        int uid = intOf(user, "id", 0);
        String id = str(p, "reminder_id");
        JsonObject r = find(arr("reminders"), x -> intOf(x, "user_id", 0) == uid && str(x, "id").equals(id));
        if (r == null) return fail("Reminder not found");
        removeAll(arr("reminders"), x -> x == r);
        return ok("Reminder deleted");
    }

    // ---- helpers ----

    static JsonObject ok(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", true);
        r.addProperty("message", message);
        return r;
    }

    static JsonObject fail(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", false);
        r.addProperty("message", message);
        return r;
    }

    private JsonArray arr(String name) {
        if (!db.has(name) || !db.get(name).isJsonArray()) db.add(name, new JsonArray());
        return db.getAsJsonArray(name);
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject find(JsonArray a, Predicate<JsonObject> test) {
        for (JsonObject o : objects(a)) if (test.test(o)) return o;
        return null;
    }

    private static void removeAll(JsonArray a, Predicate<JsonObject> test) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i).isJsonObject() && test.test(a.get(i).getAsJsonObject())) a.remove(i);
        }
    }

    private static int nextId(JsonArray a, String key) {
        int max = 0;
        for (JsonObject o : objects(a)) max = Math.max(max, intOf(o, key, 0));
        return max + 1;
    }

    /** A field as text whether sent as a string or a number; null when absent or null. */
    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return null;
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOf(JsonObject o, String key, int def) {
        String s = str(o, key);
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        String s = str(o, key);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static boolean validEmail(String s) {
        return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static List<String> names(String images) {
        List<String> list = new ArrayList<>();
        for (String n : images.split(",")) if (!n.trim().isEmpty()) list.add(n.trim());
        return list;
    }

    private static String joinNames(String images) {
        return String.join(",", names(images));
    }

    private static String newToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }
}
