// Stands in for the app's cloud web API: what each path does (/oauth2/token, the /api/... account,
// pool, garden, module, input, program, backup, alert, chart, customer and preset calls, and the
// device relay /api/module/<id>/<endpoint>). Written from the app's own requests and parsing
// (com/web/**, data_model parsers). All answers come from the in-memory state loaded from
// seed.json and changed by the calls; failures use the app's {"err":{"code":..}} shape.
package cloudstub;

import cloudstub.CloudStub.Req;
import cloudstub.CloudStub.Res;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class CloudApi {

    /** Manufacturer types (decimal) the app treats as the pool sensor; see Product.isPoolSensorProduct. */
    private static final Set<Integer> POOL_SENSOR_TYPES = Set.of(148, 25, 33, 47, 55, 42, 76, 77);
    /** Water level modules (LRNIV). */
    private static final Set<Integer> WATER_LEVEL_TYPES = Set.of(58, 59, 100, 104);
    /** Manufacturer types (decimal) that drive pool outputs (Product.isPoolProgrammingProduct). */
    private static final Set<Integer> POOL_PROGRAMMING_TYPES = Set.of(151, 21, 48, 73, 33, 42, 23, 101);
    /** Manufacturer types (decimal) with lighting lines (the products that hold lightingData). */
    private static final Set<Integer> LIGHTING_TYPES = Set.of(66, 67, 71, 79, 74, 75, 87, 89);
    /** Manufacturer types (decimal) with agricultural valves: water level regulators and LRAG. */
    private static final Set<Integer> VALVE_TYPES = Set.of(58, 59, 100, 104, 102, 110);
    /** Pool sensor input index (1-based, as the app's InputsData reads it) -> pool status key. */
    private static final String[] POOL_MEASURES = {null, "temperature", "ph", "redox", "pressure"};
    /** Calls an app token (client_credentials) may make before anyone signs in. */
    private static final Set<String> APP_TOKEN_CALLS = Set.of("createCustomer", "requestNewPassword", "agencies",
            "getAllBanishedSerialNumbers", "getLastPersonalDataUsageCondition", "getSensorsConfigurationPresets",
            "getVariableSpeedPumpPresets", "getTemperatureSchedulesPresets");
    /** User fields never sent back. */
    private static final Set<String> PRIVATE_USER_KEYS = Set.of("password", "modules", "gcmTokens", "externalIdToken",
            "passwordResetRequestedAt");

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);

    private final JsonObject db;
    private final Map<String, String> tokens = new HashMap<>();   // access token -> user id ("" = app token)
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String baseUrl = "";

    CloudApi(JsonObject seed) {
        this.db = seed.deepCopy();
        for (String k : List.of("users", "pools", "gardens", "modules", "alerts", "backups", "backwashes", "customers",
                "outputActivations", "moduleAccessRequests", "documents", "agencies", "banishedSerialNumbers")) {
            if (!db.has(k) || !db.get(k).isJsonArray()) db.add(k, new JsonArray());
        }
        for (String k : List.of("samples", "locations", "presets", "dataUsageCondition", "deviceRelay")) {
            if (!db.has(k) || !db.get(k).isJsonObject()) db.add(k, new JsonObject());
        }
        // Seed samples may give "minutesAgo" instead of "date", so charts always have recent data.
        Instant start = Instant.now();
        for (var en : db.getAsJsonObject("samples").entrySet()) {
            for (JsonElement e : en.getValue().getAsJsonArray()) {
                JsonObject sample = e.getAsJsonObject();
                if (sample.has("minutesAgo")) {
                    sample.addProperty("date", iso(start.minusSeconds(60L * sample.remove("minutesAgo").getAsLong())));
                }
            }
        }
        for (JsonElement m : db.getAsJsonArray("modules")) ensureIoIds(m.getAsJsonObject());
    }

    void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A copy of the whole state, for tests. */
    public synchronized JsonObject snapshot() {
        return db.deepCopy();
    }

    // ---------------------------------------------------------------------------------------------
    // dispatch
    // ---------------------------------------------------------------------------------------------

    /** A failure in the app's shape; status 200 unless said, since the app reads err codes from successes. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        ApiError(String code, String message) {
            this(200, code, message);
        }
    }

    /** Who calls: a signed-in user, or the app itself (user == null). */
    private record Caller(JsonObject user) {
        String id() {
            return user == null ? null : str(user, "id");
        }
    }

    synchronized Res handle(Req r) {
        try {
            return dispatch(r);
        } catch (ApiError e) {
            return Res.err(e.status, e.code, e.getMessage());
        }
    }

    private Res dispatch(Req r) {
        String p = r.path;
        if (p.equals("/oauth2/token")) return token(r);
        if (p.equals("/oauth2/tokenFromAzureADB2CIdToken")) return tokenFromIdToken(r);
        if (p.startsWith("/pool-images/")) return poolImageFile(p.substring("/pool-images/".length()));
        if (p.startsWith("/documents/")) return documentPage(p.substring("/documents/".length()));
        if (p.startsWith("/user/avatar/")) return Res.err(404, "not_found", "no avatar stored");
        if (!p.startsWith("/api/")) return Res.err(404, "not_found", "no such path " + p);

        String auth = r.header("Authorization").trim();
        String tok = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : auth;
        String uid = tokens.get(tok);
        if (uid == null) return Res.err(401, "invalid_token", "missing or unknown access token");
        Caller c = new Caller(uid.isEmpty() ? null : findBy("users", "id", uid));
        if (!uid.isEmpty() && c.user == null) return Res.err(401, "invalid_token", "user no longer exists");
        checkAppVersion(r);

        String[] seg = p.substring(5).split("/");
        String name = seg[0];
        if (c.user == null && !(seg.length == 1 && APP_TOKEN_CALLS.contains(name))) {
            return Res.err(401, "invalid_token", "a user token is needed");
        }
        JsonObject q = r.params;
        if (seg.length > 1) return family(c, r, seg);
        switch (name) {
            // account
            case "createCustomer": return signUp(q);
            case "requestNewPassword": return requestNewPassword(q);
            case "updateUser": return updateUser(c, q);
            case "removeUser": return removeUser(c, q);
            case "getUserWithHisModules": return userWithModules(c, q);
            case "getUser": return getUser(c, q);
            case "getUserWithHisPools": case "getUserPools": return Res.ok(withArray(new JsonObject(), "pools", poolsOf(target(c, q))));
            case "getLastPersonalDataUsageCondition": return Res.ok(db.getAsJsonObject("dataUsageCondition"));
            case "agencies": return Res.ok(db.getAsJsonArray("agencies"));
            case "addGcmTokenToUser": return gcmToken(c, q, true);
            case "removeGcmToken": return gcmToken(c, q, false);
            // pools and gardens
            case "getPoolStatus": return poolStatus(c, q);
            case "updatePool": return updateGroup(c, q, "pools");
            case "updateGarden": return updateGroup(c, q, "gardens");
            case "addPoolToUser": return addGroup(c, q, "pools", "pool");
            case "addGardenToUser": return addGroup(c, q, "gardens", "garden");
            case "removePool": return removePool(c, q);
            case "addModuleToPool": return groupModule(c, q, "pools", "pool", true);
            case "removeModuleFromPool": return groupModule(c, q, "pools", "pool", false);
            case "addModuleToGarden": return groupModule(c, q, "gardens", "garden", true);
            case "removeModuleFromGarden": return groupModule(c, q, "gardens", "garden", false);
            case "addPoolToGarden": return addPoolToGarden(c, q);
            case "getUserGardens": return Res.ok(withArray(new JsonObject(), "gardens", gardensOf(target(c, q))));
            case "getGardenStatus": return gardenStatus(c, q);
            case "getTemperatureSchedulesPresets": return Res.ok(preset("temperatureSchedules"));
            case "executeNextWaterChemistryCorrectionProtocolStep":
            case "preventWaterChemistryCorrectionProtocolTriggering":
            case "resetWaterState":
            case "restartWaterChemistryCorrectionProtocolTriggering":
            case "cancelCurrentWaterChemistryCorrectionProtocol":
            case "reinitChlorineRegularTreatment":
            case "reportPHCanReplacement":
            case "restartAutomaticPHRegulation":
                return waterCare(c, q, name);
            case "getWaterairCustomer": return externalCustomer(c, q);
            // modules
            case "addModuleToUser": return addModuleToUser(c, q);
            case "getModuleWithHisUsers": return moduleWithUsers(c, q);
            case "updateModule": return updateModule(c, q);
            case "reportModuleDatasSent": return stampModule(c, q, "sentAt");
            case "removeModulesFromUser": return removeModules(c, q);
            case "getPrograms": return getPrograms(c, q);
            case "updatePrograms": return updatePrograms(c, q);
            case "updateProgram": return updateProgram(c, q);
            case "reportProgramsDatasSent": return stampModule(c, q, "programmingSentAt");
            case "getModuleBackups": return backups(c, q);
            case "addBackupToModule": return addBackup(c, q);
            case "removeModuleBackup": return removeBackup(c, q);
            case "updateInput": return updateInput(c, q);
            case "resetSensorData": return resetSensorData(c, q);
            case "reportInputCalibrationDone": return stampInput(c, q, "lastCalibratedAt");
            case "reportInputFaultyProbe": return stampInput(c, q, "faultyProbeReportedAt");
            case "setModuleWinteringState": return wintering(c, q);
            case "setManualCommandToSend": return command(c, q, "manualCommandToSend");
            case "setStatusCommandToSend": return command(c, q, "statusToSend");
            case "reportManualCommandSent": return manualCommandSent(c, q);
            case "acknowledgeAlerts": return acknowledgeAlerts(c, q);
            case "getDocument": return document(q, str(q, "documentType"), str(q, "product-type"));
            case "GetSupportUrl": return document(q, "support", str(q, "product-type"));
            case "getSensorsConfigurationPresets": return Res.ok(preset("sensorsConfiguration"));
            case "getVariableSpeedPumpPresets": return Res.ok(preset("variableSpeedPump"));
            case "getComputedChartData": return chartData(c, q);
            case "getComputedOutputActivationHistory": return activationHistory(c, q);
            case "getComputedInputDataBetweenDatesAsCsv": return csv(c, q);
            case "getInputComputedValue": return computedValue(c, q);
            case "getModuleLocationHistory": return locationHistory(c, q);
            case "getAllBanishedSerialNumbers": return Res.ok(db.getAsJsonArray("banishedSerialNumbers"));
            // professionals and their customers
            case "addCustomer": return addCustomer(c, q);
            case "getUserWithHisCustomers": return Res.ok(withArray(userView(c.user), "customers", customersOf(c)));
            case "getCustomers": case "customers": return Res.ok(customersOf(c));
            case "deleteCustomer": {
                String requester = str(q, "requesterId");
                if (requester != null && !requester.equals(c.id())) throw new ApiError("forbidden", "requesterId is not you");
                return deleteCustomer(c, firstNonNull(str(q, "customerId"), str(q, "id")));
            }
            default: return Res.err(404, "not_found", "no such call /api/" + name);
        }
    }

    /** Paths with an identifier inside: /api/<family>/<id>/<what>. */
    private Res family(Caller c, Req r, String[] seg) {
        JsonObject q = r.params;
        String fam = seg[0], id = seg[1], what = seg.length > 2 ? seg[2] : "";
        switch (fam) {
            case "module":   // device relay: /api/module/<IDWeb or SN>/<endpoint>[/<radio address of a child>]
                if (seg.length < 3) break;
                return relay(c, r, id, seg[2], seg.length > 3 ? seg[3] : null);
            case "modules":
                switch (what) {
                    case "exists": return Res.ok(withProp(new JsonObject(), "exists", new JsonPrimitive(findBy("modules", "serialNumber", id) != null)));
                    case "alerts": return alerts(c, id, q);
                    case "data": return addModuleData(c, id, q);
                    default: break;
                }
                break;
            case "pools":
                switch (what) {
                    case "backwashes": return r.method.equals("GET") && !q.has("backwashState") ? backwashes(c, id) : addBackwash(c, id, q);
                    case "cloggingPercentage": {
                        JsonObject pool = ownGroup(c, "pools", id);
                        return Res.ok(withProp(new JsonObject(), "cloggingPercentage", new JsonPrimitive(pool.has("cloggingPercentage") ? pool.get("cloggingPercentage").getAsInt() : 0)));
                    }
                    case "image": return r.method.equals("DELETE") ? deletePoolImage(c, id) : putPoolImage(c, id, r);
                    default: break;
                }
                break;
            case "users":
                if (what.equals("module-access-requests")) return accessRequests(c, id);
                break;
            case "input":
                if (what.equals("link") || what.equals("unlink")) return linkInput(c, id, q, what.equals("link"));
                break;
            case "outputs":
                if (what.equals("ipxData")) return ipxData(c, id, q);
                break;
            case "customers":
                if (r.method.equals("DELETE") || what.equals("delete")) return deleteCustomer(c, id);
                break;
            default: break;
        }
        return Res.err(404, "not_found", "no such path " + r.path);
    }

    // ---------------------------------------------------------------------------------------------
    // tokens and accounts
    // ---------------------------------------------------------------------------------------------

    private Res token(Req r) {
        JsonObject q = r.params;
        String grant = str(q, "grant_type");
        if ("password".equals(grant)) {
            String email = lower(str(q, "username"));
            JsonObject user = findBy("users", "email", email);
            String password = str(q, "password");
            if (user == null || password == null || !password.equals(str(user, "password"))) {
                // The app reads an HTTP 500 from this call as "wrong login/password".
                return Res.err(500, "invalid_grant", "wrong email or password");
            }
            return issue(str(user, "id"));
        }
        if ("client_credentials".equals(grant)) return issue("");
        return Res.err(400, "unsupported_grant_type", "grant_type must be password or client_credentials");
    }

    private Res tokenFromIdToken(Req r) {
        String idToken = str(r.params, "idToken");
        JsonObject user = idToken == null ? null : findBy("users", "externalIdToken", idToken);
        if (user == null) return Res.err(500, "invalid_grant", "unknown identity token");
        return issue(str(user, "id"));
    }

    private Res issue(String userId) {
        String t = HexFormat.of().formatHex(bytes(20));
        tokens.put(t, userId);
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("access_token", t);
        o.addProperty("expires_in", 86400);
        return Res.ok(o);
    }

    /** The seed's minimumAppVersion against the version in the User-agent header ("<name>/<version> ..."). */
    private void checkAppVersion(Req r) {
        String min = str(db, "minimumAppVersion");
        String ua = r.header("User-agent");
        int slash = ua.indexOf('/');
        if (min == null || slash < 0) return;
        String version = ua.substring(slash + 1).split("\\s")[0];
        if (!version.matches("\\d+(\\.\\d+)*")) return;
        if (compareVersions(version, min) < 0) {
            throw new ApiError("deprecated_application_version", "this application version is no longer supported");
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0;
            long yi = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (xi != yi) return Long.compare(xi, yi);
        }
        return 0;
    }

    /** Sign-up ({"customer":{...}}), answered with the new user. */
    private Res signUp(JsonObject q) {
        JsonObject cust = obj(q, "customer");
        if (cust == null) throw new ApiError("model_validation_error", "customer is required");
        String email = lower(str(cust, "email"));
        String password = str(cust, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()
                || isBlank(str(cust, "firstName")) || isBlank(str(cust, "lastName"))) {
            throw new ApiError("model_validation_error", "firstName, lastName, email and password are required");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("waterair_invalid_email", "invalid email");
        JsonObject invited = findBy("users", "email", email);
        if (invited != null && !isBlank(str(invited, "password"))) {
            throw new ApiError("waterair_email_or_customer_id_already_exists", "email already in use");
        }
        JsonObject user = cust.deepCopy();
        if (invited != null) {
            db.getAsJsonArray("users").remove(invited);
            for (var en : invited.entrySet()) if (!user.has(en.getKey())) user.add(en.getKey(), en.getValue());
        }
        user.addProperty("id", invited != null ? str(invited, "id") : newId("u"));
        user.addProperty("email", email);
        if (invited == null) user.addProperty("createdAt", iso(Instant.now()));
        user.addProperty("updatedAt", iso(Instant.now()));
        if (!user.has("userGroups")) user.add("userGroups", new JsonArray());
        if (!user.has("personalDataUsage") && db.getAsJsonObject("dataUsageCondition").has("version")) {
            JsonObject pdu = new JsonObject();
            pdu.add("conditionVersion", db.getAsJsonObject("dataUsageCondition").get("version"));
            pdu.addProperty("consentDate", iso(Instant.now()));
            user.add("personalDataUsage", pdu);
        }
        if (!user.has("modules")) user.add("modules", new JsonArray());
        db.getAsJsonArray("users").add(user);
        return Res.ok(userView(user));
    }

    private Res requestNewPassword(JsonObject q) {
        JsonObject user = findBy("users", "email", lower(str(q, "email")));
        if (user == null) throw new ApiError("user_not_found", "no account with this email");
        user.addProperty("passwordResetRequestedAt", iso(Instant.now()));
        return Res.ok(new JsonObject());
    }

    private Res updateUser(Caller c, JsonObject q) {
        JsonObject changes = obj(q, "user");
        if (changes == null) throw new ApiError("model_validation_error", "user is required");
        String id = firstNonNull(str(changes, "id"), c.id());
        JsonObject user = actingOn(c, id);
        for (var en : changes.entrySet()) {
            String k = en.getKey();
            if (k.equals("id") || k.equals("userGroups") || k.equals("modules") || k.equals("gcmTokens")) continue;
            if (k.equals("email")) {
                String email = lower(en.getValue().getAsString());
                JsonObject other = findBy("users", "email", email);
                if (other != null && other != user) throw new ApiError("model_validation_error", "email already in use");
                user.addProperty("email", email);
            } else if (k.equals("personalDataUsage") && en.getValue().isJsonObject() && user.has("personalDataUsage")
                    && user.get("personalDataUsage").isJsonObject()) {
                merge(user.getAsJsonObject("personalDataUsage"), en.getValue().getAsJsonObject());
            } else {
                user.add(k, en.getValue().deepCopy());
            }
        }
        user.addProperty("updatedAt", iso(Instant.now()));
        return Res.ok(userView(user));
    }

    private Res removeUser(Caller c, JsonObject q) {
        String id = firstNonNull(str(q, "id"), c.id());
        if (!id.equals(c.id())) throw new ApiError("forbidden", "only your own account can be removed");
        db.getAsJsonArray("users").remove(c.user);
        removeWhere("pools", p -> id.equals(ref(p, "owner")));
        removeWhere("gardens", g -> id.equals(ref(g, "owner")));
        removeWhere("customers", l -> id.equals(str(l, "requester")) || id.equals(ref(l, "responder")));
        tokens.values().removeIf(id::equals);
        return Res.ok(new JsonObject());
    }

    private Res userWithModules(Caller c, JsonObject q) {
        JsonObject user = target(c, q);
        JsonObject view = userView(user);
        JsonArray modules = new JsonArray();
        for (JsonObject m : modulesOf(user)) modules.add(moduleView(m));
        view.add("modules", modules);
        return Res.ok(view);
    }

    private Res getUser(Caller c, JsonObject q) {
        JsonObject user = target(c, q);
        JsonObject view = userView(user);
        JsonArray attrs = arr(q, "attributesToPopulate");
        if (contains(attrs, "pools")) {
            JsonArray pools = poolsOf(user);
            // a professional's own list holds the pools of the customers he looks after too
            if (user == c.user && isProfessional(user)) {
                for (JsonElement u : db.getAsJsonArray("users")) {
                    String uid = str(u.getAsJsonObject(), "id");
                    if (!uid.equals(c.id()) && looksAfter(c, uid)) pools.addAll(poolsOf(u.getAsJsonObject()));
                }
            }
            view.add("pools", pools);
        }
        if (contains(attrs, "gardens")) view.add("gardens", gardensOf(user));
        if (contains(attrs, "modules")) {
            JsonArray modules = new JsonArray();
            for (JsonObject m : modulesOf(user)) modules.add(moduleView(m));
            view.add("modules", modules);
        }
        return Res.ok(view);
    }

    private Res gcmToken(Caller c, JsonObject q, boolean add) {
        String t = str(q, "token");
        if (isBlank(t)) throw new ApiError("model_validation_error", "token is required");
        JsonArray list = arrOf(c.user, "gcmTokens");
        for (int i = list.size() - 1; i >= 0; i--) {
            if (t.equals(str(list.get(i).getAsJsonObject(), "token"))) list.remove(i);
        }
        if (add) {
            JsonObject entry = new JsonObject();
            entry.addProperty("token", t);
            entry.add("topic", q.get("topic"));
            entry.addProperty("createdAt", iso(Instant.now()));
            list.add(entry);
        }
        return Res.ok(new JsonObject());
    }

    private JsonArray accessRequestsFor(String uid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("moduleAccessRequests")) {
            JsonObject a = e.getAsJsonObject();
            if (uid.equals(ref(a, "owner")) || uid.equals(ref(a, "requester"))) out.add(a);
        }
        return out;
    }

    private Res accessRequests(Caller c, String uid) {
        actingOn(c, uid);
        return Res.ok(accessRequestsFor(uid));
    }

    // ---------------------------------------------------------------------------------------------
    // pools and gardens
    // ---------------------------------------------------------------------------------------------

    private JsonArray poolsOf(JsonObject user) {
        return groupsOf(user, "pools");
    }

    private JsonArray gardensOf(JsonObject user) {
        return groupsOf(user, "gardens");
    }

    private JsonArray groupsOf(JsonObject user, String kind) {
        JsonArray out = new JsonArray();
        String uid = str(user, "id");
        for (JsonElement e : db.getAsJsonArray(kind)) {
            if (uid.equals(ref(e.getAsJsonObject(), "owner"))) out.add(e.getAsJsonObject().deepCopy());
        }
        return out;
    }

    /** A pool or garden the caller owns or, as a professional, looks after. */
    private JsonObject ownGroup(Caller c, String kind, String id) {
        JsonObject g = id == null ? null : findBy(kind, "id", id);
        if (g == null) throw new ApiError(kind.equals("pools") ? "pool_not_found" : "garden_not_found", "no such " + kind + " " + id);
        actingOn(c, ref(g, "owner"));
        return g;
    }

    private Res poolStatus(Caller c, JsonObject q) {
        JsonObject pool = ownGroup(c, "pools", str(q, "id"));
        JsonObject status = pool.deepCopy();
        List<JsonObject> modules = groupModules(pool);
        if (contains(arr(q, "attributesToPopulate"), "modules")) {
            JsonArray full = new JsonArray();
            for (JsonObject m : modules) full.add(moduleView(m));
            status.add("modules", full);
        }
        for (JsonObject m : modules) {
            int type = moduleType(m);
            for (JsonElement ie : list(m, "inputs")) {
                JsonObject input = ie.getAsJsonObject();
                int index = input.has("index") ? input.get("index").getAsInt() : 1;
                String key = null;
                if (POOL_SENSOR_TYPES.contains(type) && index >= 1 && index < POOL_MEASURES.length) key = POOL_MEASURES[index];
                if (WATER_LEVEL_TYPES.contains(type) && index == 1) key = "waterLevel";
                if (key == null || status.has(key)) continue;
                JsonObject last = lastSample(str(input, "id"));
                if (last != null) status.add(key, last);
                if (key.equals("temperature")) {
                    Double max = maxTheDayBefore(str(input, "id"));
                    if (max != null) status.addProperty("maxTemperatureTheDayBefore", max);
                }
            }
        }
        return Res.ok(status);
    }

    private Res gardenStatus(Caller c, JsonObject q) {
        JsonObject garden = ownGroup(c, "gardens", str(q, "id"));
        JsonObject status = garden.deepCopy();
        JsonArray modules = new JsonArray();
        for (JsonObject m : groupModules(garden)) modules.add(moduleView(m));
        status.add("modules", modules);
        JsonArray pools = new JsonArray();
        for (JsonElement pe : list(garden, "pools")) {
            JsonObject pool = findBy("pools", "id", ref(pe, null));
            if (pool != null) pools.add(pool.deepCopy());
        }
        status.add("pools", pools);
        return Res.ok(status);
    }

    private Res addGroup(Caller c, JsonObject q, String kind, String key) {
        JsonObject user = target(c, q);
        JsonObject body = obj(q, key);
        if (body == null) throw new ApiError("model_validation_error", key + " is required");
        JsonObject g = new JsonObject();
        g.addProperty("id", newId(key.substring(0, 1)));
        g.addProperty("owner", str(user, "id"));
        g.add("modules", new JsonArray());
        if (kind.equals("gardens")) g.add("pools", new JsonArray());
        g.addProperty("createdAt", iso(Instant.now()));
        applyGroupChanges(user, g, body);
        db.getAsJsonArray(kind).add(g);
        return Res.ok(g);
    }

    private Res updateGroup(Caller c, JsonObject q, String kind) {
        JsonObject g = ownGroup(c, kind, str(q, "id"));
        JsonObject owner = findBy("users", "id", ref(g, "owner"));
        applyGroupChanges(owner, g, q);
        return Res.ok(g);
    }

    private void applyGroupChanges(JsonObject owner, JsonObject g, JsonObject body) {
        for (var en : body.entrySet()) {
            String k = en.getKey();
            if (k.equals("id") || k.equals("owner") || k.equals("user") || k.equals("createdAt")) continue;
            if (k.equals("modules") && en.getValue().isJsonArray()) {
                JsonArray mods = new JsonArray();
                for (JsonElement me : en.getValue().getAsJsonArray()) {
                    String mid = ref(me, null);
                    if (mid != null && ownsModule(owner, mid)) mods.add(idRef(mid));
                }
                g.add("modules", mods);
            } else if ((k.equals("preferences") || k.equals("metadata"))
                    && en.getValue().isJsonObject() && g.has(k) && g.get(k).isJsonObject()) {
                merge(g.getAsJsonObject(k), en.getValue().getAsJsonObject());
            } else {
                g.add(k, en.getValue().deepCopy());
            }
        }
        g.addProperty("updatedAt", iso(Instant.now()));
    }

    private Res removePool(Caller c, JsonObject q) {
        JsonObject pool = ownGroup(c, "pools", str(q, "id"));
        db.getAsJsonArray("pools").remove(pool);
        for (JsonElement ge : db.getAsJsonArray("gardens")) removeRef(arrOf(ge.getAsJsonObject(), "pools"), str(pool, "id"));
        removeWhere("backwashes", b -> str(pool, "id").equals(str(b, "pool")));
        JsonObject ok = new JsonObject();
        ok.addProperty("code", "ok");
        return Res.ok(ok);
    }

    private Res groupModule(Caller c, JsonObject q, String kind, String key, boolean add) {
        JsonObject g = ownGroup(c, kind, str(q, key));
        String mid = str(q, "module");
        JsonObject owner = findBy("users", "id", ref(g, "owner"));
        if (mid == null || !ownsModule(owner, mid)) throw new ApiError("module_not_found", "the owner has no module " + mid);
        JsonArray mods = arrOf(g, "modules");
        removeRef(mods, mid);
        if (add) mods.add(idRef(mid));
        g.addProperty("updatedAt", iso(Instant.now()));
        return Res.ok(new JsonObject());
    }

    private Res addPoolToGarden(Caller c, JsonObject q) {
        JsonObject garden = ownGroup(c, "gardens", str(q, "garden"));
        JsonObject pool = ownGroup(c, "pools", str(q, "pool"));
        JsonArray pools = arrOf(garden, "pools");
        removeRef(pools, str(pool, "id"));
        pools.add(idRef(str(pool, "id")));
        return Res.ok(new JsonObject());
    }

    private List<JsonObject> groupModules(JsonObject g) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement me : list(g, "modules")) {
            JsonObject m = findBy("modules", "id", ref(me, null));
            if (m != null) out.add(m);
        }
        return out;
    }

    /** The pool-care calls: protocol steps, delays, water state, chlorine and pH reminders. */
    private Res waterCare(Caller c, JsonObject q, String call) {
        JsonObject pool = ownGroup(c, "pools", firstNonNull(str(q, "id"), str(q, "pool")));
        String now = iso(Instant.now());
        switch (call) {
            case "executeNextWaterChemistryCorrectionProtocolStep": {
                JsonObject protocol = obj(pool, "waterChemistryCorrectionProtocol");
                if (protocol == null) throw new ApiError("no_protocol_in_progress", "no correction protocol in progress");
                JsonObject answer = q.deepCopy();
                answer.remove("id");
                answer.addProperty("answeredAt", now);
                arrOf(protocol, "answers").add(answer);
                // the step after the current one becomes current; past the last one the protocol is done
                JsonArray steps = list(protocol, "steps");
                int current = -1;
                for (int i = 0; i < steps.size(); i++) {
                    if (bool(steps.get(i).getAsJsonObject(), "isCurrent")) current = i;
                }
                if (current + 1 >= steps.size()) {
                    pool.add("waterChemistryCorrectionProtocol", JsonNull.INSTANCE);
                } else {
                    if (current >= 0) steps.get(current).getAsJsonObject().addProperty("isCurrent", false);
                    steps.get(current + 1).getAsJsonObject().addProperty("isCurrent", true);
                }
                break;
            }
            case "preventWaterChemistryCorrectionProtocolTriggering":
                pool.add("preventWaterChemistryCorrectionProtocolTriggering", q.has("date") ? q.get("date") : JsonNull.INSTANCE);
                break;
            case "restartWaterChemistryCorrectionProtocolTriggering":
                pool.add("preventWaterChemistryCorrectionProtocolTriggering", JsonNull.INSTANCE);
                break;
            case "cancelCurrentWaterChemistryCorrectionProtocol":
                pool.add("waterChemistryCorrectionProtocol", JsonNull.INSTANCE);
                break;
            case "resetWaterState":
                pool.add("waterState", JsonNull.INSTANCE);
                break;
            case "reinitChlorineRegularTreatment": {
                JsonObject a = obj(pool, "chlorineRegularTreatmentAssistant");
                if (a == null) {
                    a = new JsonObject();
                    pool.add("chlorineRegularTreatmentAssistant", a);
                }
                a.add("answer", q.get("answer"));
                a.addProperty("startDate", now);
                break;
            }
            case "reportPHCanReplacement":
                pool.addProperty("pHCanRemainingPercentage", 100);
                pool.addProperty("pHCanReplacedAt", now);
                break;
            case "restartAutomaticPHRegulation":
                pool.addProperty("handlePHRegulation", true);
                break;
            default: break;
        }
        pool.addProperty("updatedAt", now);
        return Res.ok(new JsonObject());
    }

    private Res externalCustomer(Caller c, JsonObject q) {
        JsonObject user = target(c, q);
        JsonObject data = obj(user, "waterairCustomer");
        if (data == null) throw new ApiError("waterair_email_customer_id_pair_does_not_exist", "no customer record for this user");
        return Res.ok(data);
    }

    private Res backwashes(Caller c, String poolId) {
        ownGroup(c, "pools", poolId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("backwashes")) {
            if (poolId.equals(str(e.getAsJsonObject(), "pool"))) list.add(e.getAsJsonObject());
        }
        list.sort((a, b) -> firstNonNull(str(b, "timestamp"), "").compareTo(firstNonNull(str(a, "timestamp"), "")));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return Res.ok(out);
    }

    private Res addBackwash(Caller c, String poolId, JsonObject q) {
        JsonObject pool = ownGroup(c, "pools", poolId);
        String state = str(q, "backwashState");
        if (isBlank(state)) throw new ApiError("model_validation_error", "backwashState is required");
        String now = iso(Instant.now());
        JsonObject e = new JsonObject();
        e.addProperty("id", newId("bw"));
        e.addProperty("pool", poolId);
        e.addProperty("user", c.id());
        e.addProperty("priority", "low");
        e.addProperty("category", "maintenance");
        e.addProperty("label", state);
        e.addProperty("poolAlertType", state);
        e.addProperty("state", state);
        e.addProperty("type", "backwash");
        e.addProperty("timestamp", now);
        e.addProperty("createdAt", now);
        e.addProperty("updatedAt", now);
        db.getAsJsonArray("backwashes").add(e);
        if (state.equals("backwashDone")) {
            pool.addProperty("cloggingPercentage", 0);
            pool.addProperty("lastBackwashAt", now);
        }
        return Res.ok(e);
    }

    private Res putPoolImage(Caller c, String poolId, Req r) {
        JsonObject pool = ownGroup(c, "pools", poolId);
        byte[] image = CloudStub.multipart(r).get("image");
        if (image == null || image.length == 0) throw new ApiError("model_validation_error", "image part is required");
        String name = poolId + "-" + newId("img") + ".jpg";
        images.put(name, image);
        String url = "/pool-images/" + name;
        pool.addProperty("customPhoto", url);
        return Res.ok(withProp(new JsonObject(), "url", new JsonPrimitive(url)));
    }

    private Res deletePoolImage(Caller c, String poolId) {
        JsonObject pool = ownGroup(c, "pools", poolId);
        String url = str(pool, "customPhoto");
        if (url != null) images.remove(url.substring(url.lastIndexOf('/') + 1));
        pool.add("customPhoto", JsonNull.INSTANCE);
        return Res.ok(new JsonObject());
    }

    private Res poolImageFile(String name) {
        byte[] image = images.get(name);
        if (image == null) return Res.err(404, "not_found", "no such image");
        return new Res(200, "image/jpeg", image);
    }

    // ---------------------------------------------------------------------------------------------
    // modules, inputs, outputs, programs
    // ---------------------------------------------------------------------------------------------

    private List<JsonObject> modulesOf(JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list(user, "modules")) {
            JsonObject m = findBy("modules", "id", ref(e, null));
            if (m != null) out.add(m);
        }
        return out;
    }

    private static boolean ownsModule(JsonObject user, String moduleId) {
        if (user == null) return false;
        for (JsonElement e : list(user, "modules")) {
            if (moduleId.equals(ref(e, null))) return true;
        }
        return false;
    }

    /** A module the caller (or a customer the caller looks after) has. */
    private JsonObject module(Caller c, String idOrSerial) {
        JsonObject m = idOrSerial == null ? null : findBy("modules", "id", idOrSerial);
        if (m == null && idOrSerial != null) m = findBy("modules", "serialNumber", idOrSerial);
        if (m == null || !canSeeModule(c, str(m, "id"))) throw new ApiError("module_not_found", "no such module " + idOrSerial);
        return m;
    }

    private boolean canSeeModule(Caller c, String moduleId) {
        if (ownsModule(c.user, moduleId)) return true;
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (ownsModule(u, moduleId) && looksAfter(c, str(u, "id"))) return true;
        }
        return false;
    }

    /** A module as the app reads it: programs come from getPrograms; each input carries its latest sample, computed and raw. */
    private JsonObject moduleView(JsonObject m) {
        JsonObject v = m.deepCopy();
        v.remove("programs");
        for (JsonElement ie : list(v, "inputs")) {
            JsonObject input = ie.getAsJsonObject();
            JsonObject last = lastSample(str(input, "id"));
            if (last != null) {
                input.add("lastComputedMeasure", last.get("value"));
                input.add("lastMeasureDate", last.get("date"));
                input.addProperty("currentRawValue", rawValue(input, last));
            }
        }
        return v;
    }

    private void ensureIoIds(JsonObject m) {
        for (String k : List.of("outputs", "inputs")) {
            for (JsonElement e : arrOf(m, k)) {
                JsonObject io = e.getAsJsonObject();
                if (isBlank(str(io, "id"))) io.addProperty("id", newId(k.substring(0, 1)));
            }
        }
    }

    /** A new module's programs: one per output, by the output's index, each with its id. */
    private JsonArray newPrograms(JsonObject module) {
        JsonArray programs = new JsonArray();
        for (JsonElement e : arrOf(module, "outputs")) {
            JsonObject p = new JsonObject();
            p.addProperty("id", newId("pg"));
            p.add("index", e.getAsJsonObject().get("index"));
            programs.add(p);
        }
        return programs;
    }

    private Res addModuleToUser(Caller c, JsonObject q) {
        JsonObject user = target(c, q);
        JsonObject body = obj(q, "module");
        if (body == null) throw new ApiError("model_validation_error", "module is required");
        String sn = str(body, "serialNumber");
        if (isBlank(sn)) throw new ApiError("model_validation_error", "module.serialNumber is required");
        if (contains(db.getAsJsonArray("banishedSerialNumbers"), sn)) throw new ApiError("banished_serial_number", "this device can't be added");
        JsonObject m = findBy("modules", "serialNumber", sn);
        String now = iso(Instant.now());
        if (m != null) {
            if (ownsModule(user, str(m, "id"))) {
                throw new ApiError("module_already_in_user_modules", "module already in the user's modules");
            }
        } else {
            m = new JsonObject();
            m.addProperty("id", newId("m"));
            m.addProperty("isOnline", false);
            m.add("outputs", new JsonArray());
            m.add("inputs", new JsonArray());
            m.add("programs", newPrograms(body));
            m.addProperty("createdAt", now);
            db.getAsJsonArray("modules").add(m);
        }
        for (var en : body.entrySet()) {
            if (!en.getKey().equals("id") && !en.getKey().equals("programs")) m.add(en.getKey(), en.getValue().deepCopy());
        }
        // a heat pump known by its maker's identifier: its connectivity and gateway, as it reported them
        String heatPump = str(obj(body, "metadata"), "polytropicIdentifier");
        for (JsonElement e : list(db, "heatPumps")) {
            if (heatPump != null && heatPump.equals(str(e.getAsJsonObject(), "identifier"))) m.add("ipxData", obj(e.getAsJsonObject(), "ipxData").deepCopy());
        }
        ensureIoIds(m);
        m.addProperty("realyUpdatedAt", now);
        arrOf(user, "modules").add(str(m, "id"));
        return Res.ok(moduleView(m));
    }

    private Res moduleWithUsers(Caller c, JsonObject q) {
        JsonObject m = module(c, firstNonNull(str(q, "module"), str(q, "id")));
        JsonObject v = moduleView(m);
        JsonArray users = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (ownsModule(u, str(m, "id"))) {
                JsonObject lite = new JsonObject();
                for (String k : List.of("id", "firstName", "lastName", "email")) lite.add(k, u.get(k));
                users.add(lite);
            }
        }
        v.add("users", users);
        return Res.ok(v);
    }

    private Res updateModule(Caller c, JsonObject q) {
        JsonObject body = obj(q, "module");
        if (body == null) throw new ApiError("model_validation_error", "module is required");
        JsonObject m = module(c, str(body, "id"));
        String sn = str(body, "serialNumber");
        if (sn != null && !sn.equals(str(m, "serialNumber"))) {
            JsonObject other = findBy("modules", "serialNumber", sn);
            if (other != null && other != m) throw new ApiError("serial_number_already_used", "another module has this serial number");
            if (contains(db.getAsJsonArray("banishedSerialNumbers"), sn)) throw new ApiError("banished_serial_number", "this device can't be used");
        }
        boolean moved = (body.has("latitude") && !body.get("latitude").equals(m.get("latitude")))
                || (body.has("longitude") && !body.get("longitude").equals(m.get("longitude")));
        for (var en : body.entrySet()) {
            String k = en.getKey();
            JsonElement v = en.getValue();
            if (k.equals("id") || k.equals("programs")) continue;
            if ((k.equals("outputs") || k.equals("inputs")) && v.isJsonArray()) {
                mergeByIndex(arrOf(m, k), v.getAsJsonArray());
            } else if ((k.equals("metadata") || k.equals("status")) && v.isJsonObject() && m.has(k) && m.get(k).isJsonObject()) {
                merge(m.getAsJsonObject(k), v.getAsJsonObject());
            } else {
                m.add(k, v.deepCopy());
            }
        }
        ensureIoIds(m);
        String now = iso(Instant.now());
        m.addProperty("realyUpdatedAt", now);
        if (moved && m.has("latitude") && !m.get("latitude").isJsonNull() && m.has("longitude") && !m.get("longitude").isJsonNull()) {
            JsonObject point = new JsonObject();
            point.add("latitude", m.get("latitude"));
            point.add("longitude", m.get("longitude"));
            point.addProperty("date", now);
            arrOf(db.getAsJsonObject("locations"), str(m, "id")).add(point);
        }
        return Res.ok(moduleView(m));
    }

    private static void mergeByIndex(JsonArray stored, JsonArray sent) {
        for (JsonElement e : sent) {
            if (!e.isJsonObject()) continue;
            JsonObject s = e.getAsJsonObject();
            JsonObject target = null;
            for (JsonElement se : stored) {
                JsonObject o = se.getAsJsonObject();
                if (s.has("id") && s.get("id").equals(o.get("id"))) target = o;
                else if (target == null && s.has("index") && s.get("index").equals(o.get("index"))) target = o;
            }
            if (target == null) stored.add(s.deepCopy());
            else merge(target, s);
        }
    }

    /** reportModuleDatasSent / reportProgramsDatasSent: stamps the time the device got the data. */
    private Res stampModule(Caller c, JsonObject q, String field) {
        JsonObject m = module(c, firstNonNull(str(q, "module"), str(q, "id")));
        String now = iso(Instant.now());
        m.addProperty(field, now);
        if (field.equals("programmingSentAt")) {
            JsonArray sent = arr(q, "programs");
            for (JsonElement pe : list(m, "programs")) {
                JsonObject p = pe.getAsJsonObject();
                if (sent == null || contains(sent, str(p, "id"))) p.addProperty("sentAt", now);
            }
        }
        return Res.ok(withProp(new JsonObject(), field, new JsonPrimitive(now)));
    }

    private Res removeModules(Caller c, JsonObject q) {
        JsonObject user = target(c, q);
        JsonArray ids = arr(q, "modules");
        if (ids == null) throw new ApiError("model_validation_error", "modules is required");
        for (JsonElement e : ids) {
            String mid = ref(e, null);
            if (!ownsModule(user, mid)) throw new ApiError("module_not_found", "no such module " + mid);
        }
        for (JsonElement e : ids) {
            String mid = ref(e, null);
            removeRef(arrOf(user, "modules"), mid);
            for (String kind : List.of("pools", "gardens")) {
                for (JsonElement g : db.getAsJsonArray(kind)) {
                    if (str(user, "id").equals(ref(g.getAsJsonObject(), "owner"))) removeRef(arrOf(g.getAsJsonObject(), "modules"), mid);
                }
            }
        }
        return Res.ok(new JsonObject());
    }

    private Res getPrograms(Caller c, JsonObject q) {
        JsonObject m = module(c, firstNonNull(str(q, "id"), str(q, "module")));
        JsonObject o = new JsonObject();
        o.add("programs", list(m, "programs").deepCopy());
        o.add("programmingUpdatedAt", m.has("programmingUpdatedAt") ? m.get("programmingUpdatedAt") : JsonNull.INSTANCE);
        o.add("programmingSentAt", m.has("programmingSentAt") ? m.get("programmingSentAt") : JsonNull.INSTANCE);
        return Res.ok(o);
    }

    private Res updatePrograms(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "module"));
        JsonArray sent = arr(q, "programs");
        if (sent == null) throw new ApiError("model_validation_error", "programs is required");
        JsonArray old = arrOf(m, "programs");
        JsonArray stored = new JsonArray();
        String now = iso(Instant.now());
        for (int i = 0; i < sent.size(); i++) {
            if (!sent.get(i).isJsonObject()) continue;
            JsonObject p = sent.get(i).getAsJsonObject().deepCopy();
            String id = str(p, "id");
            boolean known = false;
            for (JsonElement oe : old) {
                if (id != null && id.equals(str(oe.getAsJsonObject(), "id"))) known = true;
            }
            if (!known) {
                id = null;
                for (JsonElement oe : old) {
                    JsonObject o = oe.getAsJsonObject();
                    boolean sameSlot = p.has("index") ? p.get("index").equals(o.get("index")) : old.size() > i && old.get(i) == oe;
                    if (sameSlot) id = str(o, "id");
                }
                p.addProperty("id", id != null ? id : newId("pg"));
            }
            p.addProperty("updatedAt", now);
            stored.add(p);
        }
        m.add("programs", stored);
        if (q.has("programmationType")) m.add("programmationType", q.get("programmationType"));
        m.addProperty("programmingUpdatedAt", now);
        JsonObject o = new JsonObject();
        o.add("updatedPrograms", stored.deepCopy());
        o.addProperty("programmingUpdatedAt", now);
        o.addProperty("agriculturalModuleGroupMasterValveControllerFull", false);
        return Res.ok(o);
    }

    /** One program's changes ({"program":{"id",...}}), e.g. its metadata. */
    private Res updateProgram(Caller c, JsonObject q) {
        JsonObject body = obj(q, "program");
        String id = str(body, "id");
        if (id == null) throw new ApiError("model_validation_error", "program.id is required");
        for (JsonElement me : db.getAsJsonArray("modules")) {
            JsonObject m = me.getAsJsonObject();
            for (JsonElement pe : list(m, "programs")) {
                JsonObject p = pe.getAsJsonObject();
                if (!id.equals(str(p, "id")) || !canSeeModule(c, str(m, "id"))) continue;
                for (var en : body.entrySet()) {
                    if (en.getKey().equals("metadata") && en.getValue().isJsonObject() && p.has("metadata") && p.get("metadata").isJsonObject()) {
                        merge(p.getAsJsonObject("metadata"), en.getValue().getAsJsonObject());
                    } else if (!en.getKey().equals("id")) {
                        p.add(en.getKey(), en.getValue().deepCopy());
                    }
                }
                String now = iso(Instant.now());
                p.addProperty("updatedAt", now);
                m.addProperty("programmingUpdatedAt", now);
                return Res.ok(withProp(new JsonObject(), "program", p.deepCopy()));
            }
        }
        throw new ApiError("program_not_found", "no such program " + id);
    }

    private Res backups(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "module"));
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("backups")) {
            if (str(m, "id").equals(str(e.getAsJsonObject(), "module"))) out.add(e);
        }
        return Res.ok(out);
    }

    private Res addBackup(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "module"));
        String now = iso(Instant.now());
        JsonObject b = new JsonObject();
        b.addProperty("id", newId("bk"));
        b.addProperty("module", str(m, "id"));
        b.addProperty("name", firstNonNull(str(q, "name"), "Backup " + now));
        b.addProperty("createdAt", now);
        b.add("backup", m.deepCopy());
        db.getAsJsonArray("backups").add(b);
        return Res.ok(b);
    }

    private Res removeBackup(Caller c, JsonObject q) {
        JsonObject b = findBy("backups", "id", str(q, "moduleBackup"));
        if (b == null) throw new ApiError("backup_not_found", "no such backup");
        module(c, str(b, "module"));
        db.getAsJsonArray("backups").remove(b);
        return Res.ok(new JsonObject());
    }

    /** [module, input] for an input id the caller can see. */
    private JsonObject[] input(Caller c, String inputId) {
        if (inputId != null) {
            for (JsonElement me : db.getAsJsonArray("modules")) {
                JsonObject m = me.getAsJsonObject();
                for (JsonElement ie : list(m, "inputs")) {
                    if (inputId.equals(str(ie.getAsJsonObject(), "id")) && canSeeModule(c, str(m, "id"))) {
                        return new JsonObject[]{m, ie.getAsJsonObject()};
                    }
                }
            }
        }
        throw new ApiError("input_not_found", "no such input " + inputId);
    }

    private Res updateInput(Caller c, JsonObject q) {
        JsonObject body = obj(q, "input");
        if (body == null) throw new ApiError("model_validation_error", "input is required");
        JsonObject[] mi = input(c, str(body, "id"));
        for (var en : body.entrySet()) {
            if (en.getKey().equals("id") || en.getKey().equals("index")) continue;
            if (en.getKey().equals("metadata") && en.getValue().isJsonObject() && mi[1].has("metadata") && mi[1].get("metadata").isJsonObject()) {
                merge(mi[1].getAsJsonObject("metadata"), en.getValue().getAsJsonObject());
            } else {
                mi[1].add(en.getKey(), en.getValue().deepCopy());
            }
        }
        mi[1].addProperty("updatedAt", iso(Instant.now()));
        mi[0].addProperty("realyUpdatedAt", iso(Instant.now()));
        return Res.ok(withProp(new JsonObject(), "input", mi[1].deepCopy()));
    }

    private Res resetSensorData(Caller c, JsonObject q) {
        JsonObject[] mi = input(c, firstNonNull(str(q, "id"), str(q, "input")));
        db.getAsJsonObject("samples").add(str(mi[1], "id"), new JsonArray());
        return Res.ok(new JsonObject());
    }

    private Res stampInput(Caller c, JsonObject q, String field) {
        JsonObject[] mi = input(c, firstNonNull(str(q, "input"), str(q, "id")));
        mi[1].addProperty(field, iso(Instant.now()));
        return Res.ok(new JsonObject());
    }

    private Res linkInput(Caller c, String inputId, JsonObject q, boolean link) {
        JsonObject[] mi = input(c, inputId);
        JsonArray linked = arrOf(mi[1], "linkedModules");
        JsonArray ids = arr(q, "modules");
        if (ids == null) throw new ApiError("model_validation_error", "modules is required");
        for (JsonElement e : ids) {
            String mid = ref(e, null);
            module(c, mid);
            removeRef(linked, mid);
            if (link) linked.add(mid);
        }
        return Res.ok(withProp(new JsonObject(), "input", mi[1].deepCopy()));
    }

    private Res ipxData(Caller c, String outputId, JsonObject q) {
        for (JsonElement me : db.getAsJsonArray("modules")) {
            JsonObject m = me.getAsJsonObject();
            for (JsonElement oe : list(m, "outputs")) {
                JsonObject o = oe.getAsJsonObject();
                if (outputId.equals(str(o, "id")) && canSeeModule(c, str(m, "id"))) {
                    JsonObject data = obj(q, "ipxData");
                    if (data == null) throw new ApiError("model_validation_error", "ipxData is required");
                    // what is still to send to the device: the earlier keys stay, as the app keeps them
                    JsonObject pending = obj(o, "pendingIpxData") != null ? obj(o, "pendingIpxData") : new JsonObject();
                    merge(pending, data);
                    o.add("pendingIpxData", pending);
                    m.addProperty("realyUpdatedAt", iso(Instant.now()));
                    return Res.ok(new JsonObject());
                }
            }
        }
        throw new ApiError("output_not_found", "no such output " + outputId);
    }

    private Res wintering(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "id"));
        if (!q.has("winteringState")) throw new ApiError("model_validation_error", "winteringState is required");
        m.add("winteringState", q.get("winteringState"));
        m.add("winteringType", q.has("winteringType") ? q.get("winteringType") : JsonNull.INSTANCE);
        m.addProperty("realyUpdatedAt", iso(Instant.now()));
        return Res.ok(new JsonObject());
    }

    private Res command(Caller c, JsonObject q, String field) {
        JsonObject m = module(c, str(q, "id"));
        JsonObject command = obj(q, "command");
        if (command == null) throw new ApiError("model_validation_error", "command is required");
        JsonObject stored = command.deepCopy();
        stored.addProperty("createdAt", iso(Instant.now()));
        if (q.has("wakeUp")) stored.add("wakeUp", q.get("wakeUp"));
        m.add(field, stored);
        if (field.equals("statusToSend")) m.addProperty("waitingForStatusUpdate", true);
        return Res.ok(new JsonObject());
    }

    private Res manualCommandSent(Caller c, JsonObject q) {
        JsonObject m = module(c, firstNonNull(str(q, "module"), str(q, "id")));
        m.add("manualCommandToSend", JsonNull.INSTANCE);
        m.addProperty("manualCommandSentAt", iso(Instant.now()));
        return Res.ok(new JsonObject());
    }

    private Res alerts(Caller c, String moduleId, JsonObject q) {
        JsonObject m = module(c, moduleId);
        Boolean ack = q.has("acknowledged") && !q.get("acknowledged").isJsonNull() ? q.get("acknowledged").getAsBoolean() : null;
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(m, "id").equals(str(a, "module"))) continue;
            boolean acknowledged = a.has("acknowledged") && a.get("acknowledged").getAsBoolean();
            if (ack == null || ack == acknowledged) out.add(a);
        }
        return Res.ok(out);
    }

    private Res acknowledgeAlerts(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "module"));
        JsonArray inputs = arr(q, "inputsAlerts");
        JsonArray outputs = arr(q, "outputsDefaults");
        String now = iso(Instant.now());
        for (JsonElement e : db.getAsJsonArray("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (!str(m, "id").equals(str(a, "module"))) continue;
            boolean hit = false;
            if (inputs != null) {
                for (JsonElement ie : inputs) {
                    JsonObject s = ie.getAsJsonObject();
                    hit |= intOf(s, "input", -1) == intOf(a, "input", -1) && intOf(s, "output", -1) == intOf(a, "output", -1)
                            && intOf(s, "type", -1) == intOf(a, "type", -1);
                }
            }
            if (outputs != null) {
                for (JsonElement oe : outputs) hit |= intOf(a, "input", -1) == -1 && oe.getAsInt() == intOf(a, "output", -1);
            }
            if (hit) {
                a.addProperty("acknowledged", true);
                a.addProperty("acknowledgedAt", now);
            }
        }
        return Res.ok(new JsonObject());
    }

    private Res addModuleData(Caller c, String moduleId, JsonObject q) {
        JsonObject m = module(c, moduleId);
        JsonArray data = arr(q, "inputsData");
        if (data == null) throw new ApiError("model_validation_error", "inputsData is required");
        for (JsonElement de : data) {
            JsonObject d = de.getAsJsonObject();
            String inputId = str(d, "input");
            boolean ofModule = false;
            for (JsonElement ie : list(m, "inputs")) ofModule |= inputId != null && inputId.equals(str(ie.getAsJsonObject(), "id"));
            if (!ofModule) throw new ApiError("input_not_found", "module has no input " + inputId);
            JsonArray samples = arrOf(db.getAsJsonObject("samples"), inputId);
            for (JsonElement se : list(d, "data")) {
                JsonObject s = se.getAsJsonObject();
                Instant at = date(s.get("date"));
                JsonObject sample = new JsonObject();
                sample.addProperty("date", iso(at != null ? at : Instant.now()));
                sample.add("value", s.get("value"));
                samples.add(sample);
            }
        }
        return Res.ok(new JsonObject());
    }

    // ---------------------------------------------------------------------------------------------
    // samples, charts, history
    // ---------------------------------------------------------------------------------------------

    private List<JsonObject> samples(String inputId) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement arr = db.getAsJsonObject("samples").get(inputId);
        if (arr != null && arr.isJsonArray()) {
            for (JsonElement e : arr.getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                if (date(s.get("date")) != null && s.has("value") && !s.get("value").isJsonNull()) out.add(s);
            }
        }
        out.sort((a, b) -> date(a.get("date")).compareTo(date(b.get("date"))));
        return out;
    }

    private JsonObject lastSample(String inputId) {
        List<JsonObject> list = samples(inputId);
        if (list.isEmpty()) return null;
        JsonObject s = list.get(list.size() - 1);
        JsonObject o = new JsonObject();
        o.add("value", s.get("value"));
        o.addProperty("date", iso(date(s.get("date"))));
        return o;
    }

    /** A sample as the device reads it: its value through the input's inverse expression, rounded. */
    private static long rawValue(JsonObject input, JsonObject sample) {
        return Math.round(evaluate(str(input, "expressionInverse"), sample.get("value").getAsDouble()));
    }

    private Double maxTheDayBefore(String inputId) {
        Instant today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toInstant();
        Instant yesterday = today.minusSeconds(86400);
        Double max = null;
        for (JsonObject s : samples(inputId)) {
            Instant at = date(s.get("date"));
            if (!at.isBefore(yesterday) && at.isBefore(today)) {
                double v = s.get("value").getAsDouble();
                max = max == null ? v : Math.max(max, v);
            }
        }
        return max;
    }

    private Res chartData(Caller c, JsonObject q) {
        JsonObject[] mi = input(c, str(q, "inputId"));
        Instant from = date(q.get("startDate")), to = date(q.get("endDate"));
        if (from == null || to == null || !to.isAfter(from)) throw new ApiError("model_validation_error", "startDate and endDate are required, startDate first");
        int bars = Math.max(1, Math.min(intOf(q, "numberOfBar", 1), 10000));
        String method = firstNonNull(str(q, "aggregationMethod"), "average");
        List<JsonObject> samples = samples(str(mi[1], "id"));
        JsonArray out = new JsonArray();
        long span = to.toEpochMilli() - from.toEpochMilli();
        for (int i = 0; i < bars; i++) {
            Instant a = Instant.ofEpochMilli(from.toEpochMilli() + span * i / bars);
            Instant b = Instant.ofEpochMilli(from.toEpochMilli() + span * (i + 1) / bars);
            List<Double> values = new ArrayList<>();
            for (JsonObject s : samples) {
                Instant at = date(s.get("date"));
                if (!at.isBefore(a) && at.isBefore(b)) values.add(s.get("value").getAsDouble());
            }
            JsonObject bar = new JsonObject();
            bar.addProperty("currentPeriodStartDate", iso(a));
            bar.addProperty("currentPeriodEndDate", iso(b));
            bar.add("value", aggregate(values, method));
            out.add(bar);
        }
        JsonObject o = mi[1].deepCopy();
        o.add("computedSensorData", out);
        return Res.ok(o);
    }

    private static JsonElement aggregate(List<Double> v, String method) {
        if (v.isEmpty()) return method.equals("sum") || method.equals("count") ? new JsonPrimitive(0) : JsonNull.INSTANCE;
        double r;
        switch (method) {
            case "sum": r = v.stream().mapToDouble(Double::doubleValue).sum(); break;
            case "max": r = v.stream().mapToDouble(Double::doubleValue).max().getAsDouble(); break;
            case "min": r = v.stream().mapToDouble(Double::doubleValue).min().getAsDouble(); break;
            case "last": r = v.get(v.size() - 1); break;
            case "count": r = v.size(); break;
            default: r = v.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        }
        return new JsonPrimitive(Math.round(r * 1000) / 1000.0);
    }

    /** Seconds each bar overlaps the stored activations of one output. */
    private Res activationHistory(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "moduleId"));
        int output = intOf(q, "outputIndex", 0);
        Instant from = date(q.get("startDate")), to = date(q.get("endDate"));
        if (from == null || to == null || !to.isAfter(from)) throw new ApiError("model_validation_error", "startDate and endDate are required, startDate first");
        int bars = Math.max(1, Math.min(intOf(q, "numberOfBar", 1), 10000));
        List<Instant[]> runs = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("outputActivations")) {
            JsonObject a = e.getAsJsonObject();
            if (str(m, "id").equals(str(a, "module")) && intOf(a, "outputIndex", -1) == output) {
                Instant s = date(a.get("start")), en = date(a.get("end"));
                if (s != null && en != null) runs.add(new Instant[]{s, en});
            }
        }
        JsonArray out = new JsonArray();
        long span = to.toEpochMilli() - from.toEpochMilli();
        for (int i = 0; i < bars; i++) {
            long a = from.toEpochMilli() + span * i / bars, b = from.toEpochMilli() + span * (i + 1) / bars;
            long ms = 0;
            for (Instant[] run : runs) ms += Math.max(0, Math.min(b, run[1].toEpochMilli()) - Math.max(a, run[0].toEpochMilli()));
            JsonObject bar = new JsonObject();
            bar.addProperty("currentPeriodStartDate", iso(Instant.ofEpochMilli(a)));
            bar.addProperty("currentPeriodEndDate", iso(Instant.ofEpochMilli(b)));
            bar.addProperty("value", String.valueOf(ms / 1000));
            out.add(bar);
        }
        return Res.ok(out);
    }

    private Res csv(Caller c, JsonObject q) {
        JsonObject[] mi = input(c, str(q, "inputId"));
        Instant from = date(q.get("startDate")), to = date(q.get("endDate"));
        StringBuilder sb = new StringBuilder("date;value\n");
        for (JsonObject s : samples(str(mi[1], "id"))) {
            Instant at = date(s.get("date"));
            if ((from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to))) {
                sb.append(iso(at)).append(';').append(s.get("value").getAsString()).append('\n');
            }
        }
        return Res.text(200, "text/csv; charset=utf-8", sb.toString());
    }

    /** The input's expression (e.g. "x/10", "*0.1+2") applied to rawValue. */
    private Res computedValue(Caller c, JsonObject q) {
        JsonObject[] mi = input(c, str(q, "inputId"));
        if (!q.has("rawValue")) throw new ApiError("model_validation_error", "rawValue is required");
        double raw = q.get("rawValue").getAsDouble();
        String expr = str(mi[1], "expression");
        double value;
        try {
            value = evaluate(expr, raw);
        } catch (RuntimeException ex) {
            throw new ApiError("invalid_expression", "can't evaluate " + expr);
        }
        return Res.ok(withProp(new JsonObject(), "computedValue", new JsonPrimitive(value)));
    }

    private Res locationHistory(Caller c, JsonObject q) {
        JsonObject m = module(c, str(q, "id"));
        Instant from = date(q.get("startDate")), to = date(q.get("endDate"));
        JsonArray out = new JsonArray();
        for (JsonElement e : list(db.getAsJsonObject("locations"), str(m, "id"))) {
            Instant at = date(e.getAsJsonObject().get("date"));
            if (at != null && (from == null || !at.isBefore(from)) && (to == null || !at.isAfter(to))) out.add(e);
        }
        return Res.ok(out);
    }

    // ---------------------------------------------------------------------------------------------
    // documents and presets
    // ---------------------------------------------------------------------------------------------

    private Res document(JsonObject q, String type, String productType) {
        for (JsonElement e : db.getAsJsonArray("documents")) {
            JsonObject d = e.getAsJsonObject();
            if (type != null && type.equals(str(d, "documentType"))
                    && (str(d, "product-type") == null || str(d, "product-type").equals(productType))) {
                return Res.ok(withProp(new JsonObject(), "url", new JsonPrimitive(baseUrl + "/documents/" + str(d, "id"))));
            }
        }
        return Res.ok(withProp(new JsonObject(), "url", JsonNull.INSTANCE));
    }

    private Res documentPage(String id) {
        JsonObject d = findBy("documents", "id", id);
        if (d == null) return Res.err(404, "not_found", "no such document");
        return Res.text(200, "text/html; charset=utf-8", "<html><body><h1>" + firstNonNull(str(d, "title"), "")
                + "</h1>" + firstNonNull(str(d, "text"), "") + "</body></html>");
    }

    private JsonArray preset(String name) {
        JsonElement e = db.getAsJsonObject("presets").get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    // ---------------------------------------------------------------------------------------------
    // professionals and customers
    // ---------------------------------------------------------------------------------------------

    private static boolean isProfessional(JsonObject user) {
        if (user == null) return false;
        for (JsonElement g : list(user, "userGroups")) {
            if ("professional".equals(g.isJsonObject() ? str(g.getAsJsonObject(), "code") : g.getAsString())) return true;
        }
        return false;
    }

    /** True when the caller is uid, or a professional with an accepted link to uid. */
    private boolean looksAfter(Caller c, String uid) {
        if (uid == null || c.user == null) return false;
        if (uid.equals(c.id())) return true;
        if (!isProfessional(c.user)) return false;
        for (JsonElement e : db.getAsJsonArray("customers")) {
            JsonObject l = e.getAsJsonObject();
            if (c.id().equals(str(l, "requester")) && uid.equals(ref(l, "responder")) && "approved".equals(str(l, "status"))) return true;
        }
        return false;
    }

    private JsonObject actingOn(Caller c, String uid) {
        JsonObject u = uid == null ? null : findBy("users", "id", uid);
        if (u == null || !looksAfter(c, uid)) throw new ApiError("forbidden", "no access to user " + uid);
        return u;
    }

    /** The user a call is for: the "user" parameter (a professional acting for a customer) or the caller. */
    private JsonObject target(Caller c, JsonObject q) {
        String uid = str(q, "user");
        return uid == null || uid.equals(c.id()) ? c.user : actingOn(c, uid);
    }

    private Res addCustomer(Caller c, JsonObject q) {
        if (!isProfessional(c.user)) throw new ApiError("forbidden", "only professionals have customers");
        String now = iso(Instant.now());
        String email = lower(firstNonNull(str(q, "emailCustomer"), str(q, "email")));
        if (isBlank(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("invalid_email", "a valid email is required");
        JsonObject user = findBy("users", "email", email);
        String code;
        String status;
        boolean invite = q.has("emailCustomer");
        // The customer screens read {"code":"ok"} as done and show any other code to the user.
        if (!invite && user != null) return Res.ok(withProp(new JsonObject(), "code", new JsonPrimitive("email_already_exists")));
        if (!invite && (isBlank(str(q, "firstName")) || isBlank(str(q, "lastName")))) {
            throw new ApiError("model_validation_error", "firstName and lastName are required");
        }
        code = "ok";
        status = invite ? "pending" : "approved";   // the app's customer list takes "approved" as done
        for (JsonElement e : db.getAsJsonArray("customers")) {
            JsonObject l = e.getAsJsonObject();
            if (c.id().equals(str(l, "requester")) && user != null && str(user, "id").equals(ref(l, "responder"))) {
                return Res.ok(withProp(new JsonObject(), "code", new JsonPrimitive("user_already_in_list")));
            }
        }
        if (user == null) {
            // An account without a password: the person sets one by signing up with this email.
            user = new JsonObject();
            user.addProperty("id", newId("u"));
            user.addProperty("firstName", firstNonNull(str(q, "firstName"), ""));
            user.addProperty("lastName", firstNonNull(str(q, "lastName"), ""));
            user.addProperty("email", email);
            user.add("userGroups", new JsonArray());
            user.add("modules", new JsonArray());
            user.addProperty("createdAt", now);
            user.addProperty("updatedAt", now);
            db.getAsJsonArray("users").add(user);
        }
        JsonObject link = new JsonObject();
        link.addProperty("id", newId("cu"));
        link.addProperty("requester", c.id());
        link.addProperty("responder", str(user, "id"));
        link.addProperty("type", "customer");
        link.addProperty("status", status);
        link.addProperty("action", q.has("emailCustomer") ? "invite" : "create");
        link.addProperty("token", HexFormat.of().formatHex(bytes(8)));
        link.addProperty("createdAt", now);
        link.addProperty("updatedAt", now);
        db.getAsJsonArray("customers").add(link);
        return Res.ok(withProp(new JsonObject(), "code", new JsonPrimitive(code)));
    }

    /** The caller's customer links, each with its customer's current details and pools. */
    private JsonArray customersOf(Caller c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("customers")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            if (!c.id().equals(str(l, "requester"))) continue;
            JsonObject u = findBy("users", "id", ref(l, "responder"));
            if (u == null) continue;
            l.add("responder", responderView(u));
            JsonArray pools = new JsonArray();
            for (JsonElement p : poolsOf(u)) pools.add(str(p.getAsJsonObject(), "id"));
            l.add("pools", pools);
            out.add(l);
        }
        return out;
    }

    private static final List<String> RESPONDER_TEXT = List.of("birthday", "addressLine1", "addressLine2", "city", "postalCode",
            "country", "mobilePhone", "otherPhone", "agency", "emailsForAlerts");
    private static final List<String> RESPONDER_FLAGS = List.of("lowBatteryEmail", "lowBatteryPush", "customersAlertsEmail",
            "customersAlertsPush", "verified");

    /** A customer as the app's customer list decodes it: exactly its fields, with their types. */
    private JsonObject responderView(JsonObject u) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(u, "id"));
        r.addProperty("firstName", firstNonNull(str(u, "firstName"), ""));
        r.addProperty("lastName", firstNonNull(str(u, "lastName"), ""));
        r.addProperty("email", str(u, "email"));
        r.addProperty("language", firstNonNull(str(u, "language"), "en"));
        r.addProperty("passwordStrengthLevel", passwordStrength(str(u, "password")));
        for (String k : RESPONDER_TEXT) {
            JsonElement e = u.get(k);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) r.add(k, e);
        }
        for (String k : RESPONDER_FLAGS) {
            JsonElement e = u.get(k);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) r.add(k, e);
        }
        r.addProperty("createdAt", firstNonNull(str(u, "createdAt"), iso(Instant.EPOCH)));
        r.addProperty("updatedAt", firstNonNull(str(u, "updatedAt"), firstNonNull(str(u, "createdAt"), iso(Instant.EPOCH))));
        r.addProperty("mainRole", isProfessional(u) ? "professional" : "customer");
        r.addProperty("getUserNameWithEmail", userView(u).get("getUserNameWithEmail").getAsString());
        return r;
    }

    /** 0 (none) to 4, from length and character classes. */
    private static int passwordStrength(String p) {
        if (p == null || p.isEmpty()) return 0;
        int classes = 0;
        for (String re : List.of(".*[a-z].*", ".*[A-Z].*", ".*[0-9].*", ".*[^a-zA-Z0-9].*")) classes += p.matches(re) ? 1 : 0;
        int score = (p.length() >= 8 ? 1 : 0) + (p.length() >= 12 ? 1 : 0) + (classes >= 2 ? 1 : 0) + (classes >= 3 ? 1 : 0);
        return Math.max(1, score);
    }

    private Res deleteCustomer(Caller c, String id) {
        JsonArray links = db.getAsJsonArray("customers");
        for (int i = 0; i < links.size(); i++) {
            JsonObject l = links.get(i).getAsJsonObject();
            if (c.id().equals(str(l, "requester")) && id != null && (id.equals(str(l, "id")) || id.equals(ref(l, "responder")))) {
                links.remove(i);
                return Res.ok(withProp(new JsonObject(), "code", new JsonPrimitive("ok")));
            }
        }
        return Res.ok(withProp(new JsonObject(), "code", new JsonPrimitive("customer_not_found")));
    }

    // ---------------------------------------------------------------------------------------------
    // device relay: a plain stand-in for the device behind /api/module/<id>/<endpoint>[/<child>]
    // ---------------------------------------------------------------------------------------------

    /**
     * The device answers its reads from its own state and applies what a write sends to it: the
     * status lives in the module's "status" (the cloud reports the same), the configuration and the
     * programs the device holds in deviceRelay/<module id>, with the log of what was sent.
     */
    private Res relay(Caller c, Req r, String idOrSerial, String endpoint, String child) {
        String key = idOrSerial;
        if (!r.header("msn").isEmpty() && findBy("modules", "id", idOrSerial) == null) key = r.header("msn");
        JsonObject m = module(c, key);
        if (child != null) m = radioChild(c, m, child);
        if (m == null || !bool(m, "isOnline")) return Res.ok(withProp(new JsonObject(), "error", new JsonPrimitive(1)));
        JsonObject dev = device(m);
        if (!r.method.equals("GET")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("at", iso(Instant.now()));
            entry.addProperty("method", r.method);
            entry.addProperty("endpoint", endpoint);
            entry.add("body", r.params.deepCopy());
            dev.getAsJsonArray("commands").add(entry);
            m.addProperty("seenAt", iso(Instant.now()));
        }
        JsonObject q = r.params;
        boolean write = !r.method.equals("GET");
        switch (endpoint) {
            case "information": {
                JsonObject o = new JsonObject();
                o.add("msn", m.get("serialNumber"));
                o.addProperty("mtype", moduleType(m));
                o.add("vsoft", m.get("softwareVersion"));
                o.add("macaddr", m.get("macAddress"));
                o.add("name", m.get("name"));
                o.add("mid", m.get("id"));
                return Res.ok(o);
            }
            case "status":
                if (write) {
                    if (q.has("inputsAlerts")) deviceStatus(m).add("inputsAlerts", new JsonArray());
                    if (q.has("outputsAlerts")) deviceStatus(m).add("outputsAlerts", new JsonArray());
                    // {"ag":[{"index","rainDelay"}]}: a valve on (0) or off for days (255: until turned on)
                    for (JsonElement e : list(q, "ag")) {
                        JsonObject cmd = e.getAsJsonObject();
                        if (cmd.has("rainDelay")) valveStatus(m, intOf(cmd, "index", 0)).add("rainDelay", cmd.get("rainDelay"));
                    }
                }
                return Res.ok(deviceStatus(m));
            case "manual":
                if (write) manualCommand(m, q);
                return Res.ok(deviceStatus(m));
            case "configuration": {
                JsonObject conf = dev.getAsJsonObject("configuration");
                if (write) {
                    for (var en : q.entrySet()) {
                        if (en.getKey().equals("inputs") && en.getValue().isJsonObject()) {
                            for (var in : en.getValue().getAsJsonObject().entrySet()) {
                                resetInputIfAsked(m, in.getKey(), in.getValue());
                            }
                            JsonObject inputs = obj(conf, "inputs") != null ? obj(conf, "inputs") : new JsonObject();
                            merge(inputs, en.getValue().getAsJsonObject());
                            conf.add("inputs", inputs);
                        } else {
                            conf.add(en.getKey(), en.getValue().deepCopy());
                        }
                    }
                    if (q.has("name")) m.add("name", q.get("name"));
                }
                return Res.ok(conf);
            }
            case "programs": {
                JsonArray programs = dev.getAsJsonArray("programs");
                if (write) mergeByIndex(programs, list(q, "programs"));
                // a lighting line not forced on follows its program: on (state 1) in auto, else off
                for (JsonElement p : write && LIGHTING_TYPES.contains(moduleType(m)) ? list(q, "programs") : new JsonArray()) {
                    JsonObject chars = obj(p.getAsJsonObject(), "programCharacteristics");
                    int index = intOf(p.getAsJsonObject(), "index", -1);
                    if (chars == null || !chars.has("mode") || index < 0 || index >= list(m, "outputs").size()) continue;
                    JsonObject line = outputStatus(m, "relay", index);
                    if (intOf(line, "origin", 0) != 3) line.addProperty("state", intOf(chars, "mode", 0) != 0 ? 1 : 0);
                }
                JsonArray shown = new JsonArray();
                for (JsonElement p : programs) shown.add(programAnswer(p.getAsJsonObject()));
                return Res.ok(withArray(new JsonObject(), "programs", shown));
            }
            case "values": {
                JsonArray asked = write ? arr(q, "inputs") : null;
                JsonArray inputs = new JsonArray();
                for (JsonElement ie : list(m, "inputs")) {
                    JsonObject input = ie.getAsJsonObject();
                    int index = intOf(input, "index", 1) - 1;
                    JsonObject last = lastSample(str(input, "id"));
                    if (last == null || (asked != null && !asked.contains(new JsonPrimitive(index)))) continue;
                    JsonObject v = new JsonObject();
                    v.addProperty("input", index);
                    v.addProperty("current", rawValue(input, last));
                    inputs.add(v);
                }
                return Res.ok(withProp(new JsonObject(), "inputs", inputs));
            }
            case "inventory": {
                // the relay's paired devices (first its pool's and garden's others); a write
                // {"association":0|1,"tblmsn":[serial…]} unpairs or pairs those serial numbers
                if (!dev.has("inventory")) {
                    for (JsonObject sibling : siblings(c, m)) arrOf(dev, "inventory").add(sibling.get("serialNumber"));
                }
                JsonArray paired = arrOf(dev, "inventory");
                JsonArray asked = new JsonArray();
                if (write) {
                    for (JsonElement sn : list(q, "tblmsn")) {
                        paired.remove(sn);
                        if (intOf(q, "association", 0) == 1) paired.add(sn);
                        JsonObject radio = findBy("modules", "serialNumber", sn.getAsString());
                        if (radio != null) radio.addProperty("parentSN", intOf(q, "association", 0) == 1 ? str(m, "serialNumber") : "");
                        asked.add(withProp(new JsonObject(), "msn", sn));
                    }
                }
                JsonArray children = new JsonArray();
                for (JsonElement sn : paired) {
                    JsonObject entry = new JsonObject();
                    entry.add("msn", sn);
                    JsonObject known = findBy("modules", "serialNumber", sn.getAsString());
                    if (known != null) entry.add("name", known.get("name"));
                    children.add(entry);
                }
                // as the app reads it: the whole list (radioProducts); for an older relay, the serial
                // paired (msn) or those unpaired (wfxpx)
                JsonObject o = new JsonObject();
                o.add("msn", asked.size() > 0 && intOf(q, "association", 0) == 1 ? asked.get(0).getAsJsonObject().get("msn") : m.get("serialNumber"));
                o.add("radioProducts", children);
                o.add("wfxpx", write ? asked : children);
                return Res.ok(o);
            }
            default:
                return Res.ok(withProp(new JsonObject(), "error", new JsonPrimitive(1)));
        }
    }

    /** The device state of the stand-in, made from the module the first time the device is reached. */
    private JsonObject device(JsonObject m) {
        JsonObject dev = obj(db.getAsJsonObject("deviceRelay"), str(m, "id"));
        if (dev == null) {
            dev = new JsonObject();
            JsonObject conf = new JsonObject();
            conf.add("name", m.get("name"));
            conf.addProperty("web", true);
            conf.addProperty("url", baseUrl.replaceFirst("^https://", ""));
            dev.add("configuration", conf);
            JsonArray programs = new JsonArray();
            for (JsonElement p : list(m, "programs")) programs.add(deviceProgram(m, p.getAsJsonObject()));
            dev.add("programs", programs);
            dev.add("commands", new JsonArray());
            db.getAsJsonObject("deviceRelay").add(str(m, "id"), dev);
        }
        return dev;
    }

    /** The module's device status: as stored, or every output idle the first time. */
    private JsonObject deviceStatus(JsonObject m) {
        JsonObject status = obj(m, "status");
        if (status == null) {
            status = new JsonObject();
            int type = moduleType(m);
            if (VALVE_TYPES.contains(type)) {
                JsonArray valves = new JsonArray();
                for (int i = 0; i < Math.max(1, list(m, "outputs").size()); i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("index", i);
                    o.addProperty("state", 0);
                    o.addProperty("rainDelay", 0);
                    valves.add(o);
                }
                status.add("ag", withArray(new JsonObject(), "outputs", valves));
            } else if (POOL_PROGRAMMING_TYPES.contains(type) || LIGHTING_TYPES.contains(type)) {
                JsonArray outputs = new JsonArray();
                for (JsonElement oe : list(m, "outputs")) {
                    JsonObject o = new JsonObject();
                    o.add("index", oe.getAsJsonObject().get("index"));
                    o.addProperty(LIGHTING_TYPES.contains(type) ? "state" : "value", 0);
                    outputs.add(o);
                }
                status.add(LIGHTING_TYPES.contains(type) ? "relay" : "pool", outputs);
            }
            m.add("status", status);
        }
        return status;
    }

    /** The status entry of one output, made when missing. */
    private JsonObject outputStatus(JsonObject m, String kind, int index) {
        JsonArray outputs = arrOf(deviceStatus(m), kind);
        for (JsonElement e : outputs) {
            if (intOf(e.getAsJsonObject(), "index", -1) == index) return e.getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        o.addProperty("index", index);
        outputs.add(o);
        return o;
    }

    /** The status entry of one valve, made when missing. */
    private JsonObject valveStatus(JsonObject m, int index) {
        JsonObject ag = obj(deviceStatus(m), "ag");
        if (ag == null) {
            ag = new JsonObject();
            deviceStatus(m).add("ag", ag);
        }
        for (JsonElement e : arrOf(ag, "outputs")) {
            if (intOf(e.getAsJsonObject(), "index", -1) == index) return e.getAsJsonObject();
        }
        JsonObject o = new JsonObject();
        o.addProperty("index", index);
        arrOf(ag, "outputs").add(o);
        return o;
    }

    /** A manual command ({"pool":..}, {"relay":[..]} or {"ag":..}) applied to the device's outputs. */
    private void manualCommand(JsonObject m, JsonObject q) {
        JsonArray pool = arr(q, "pool");
        for (JsonElement e : pool == null ? new JsonArray() : pool) {
            JsonObject cmd = e.getAsJsonObject();
            JsonObject out = outputStatus(m, "pool", intOf(cmd, "index", 0));
            int duration = intOf(cmd, "manualDuration", 0);
            switch (intOf(cmd, "action", -1)) {
                case 1:     // stop: back to the program
                    out.addProperty("value", 0);
                    out.remove("origin");
                    out.remove("time");
                    out.remove("pause");
                    break;
                case 2:     // forced on, for manualDuration seconds when given
                case 7:     // forced on with the filtration
                    out.addProperty("value", 1);
                    out.addProperty("origin", 2);
                    if (duration > 0) out.addProperty("time", hoursMinutes(duration / 60));
                    else out.remove("time");
                    out.remove("pause");
                    break;
                case 3:     // boost for "time" (hh:mm)
                    out.addProperty("value", 1);
                    out.addProperty("origin", 3);
                    out.add("time", cmd.get("time"));
                    out.remove("pause");
                    break;
                case 5:     // pause for manualDuration days, 0 resumes
                    if (duration > 0) {
                        out.addProperty("pause", duration);
                        out.addProperty("value", 0);
                        out.remove("origin");
                        out.remove("time");
                    } else {
                        out.remove("pause");
                    }
                    break;
                case 4:     // next colour of the light's sequence
                    out.addProperty("color", intOf(out, "color", 0) + 1);
                    break;
                case 9:     // colour (mode) of a CCEI light
                    out.addProperty("color", duration >> 16);
                    break;
                case 10:    // colour (mode) of a Seamaid light
                    out.addProperty("color", duration >>> 24);
                    break;
                default:
                    break;
            }
            if (cmd.has("speed")) out.add("speed", cmd.get("speed"));
        }
        JsonArray ag = arr(q, "ag");
        for (JsonElement e : ag == null ? new JsonArray() : ag) {
            JsonObject cmd = e.getAsJsonObject();
            JsonObject valve = valveStatus(m, intOf(cmd, "index", 0));
            if (intOf(cmd, "action", -1) == 2) {     // open for "time" (hh:mm)
                valve.addProperty("state", 1);
                valve.add("time", cmd.get("time"));
            } else if (intOf(cmd, "action", -1) == 0) {
                valve.addProperty("state", 0);
                valve.remove("time");
            }
        }
        for (JsonElement e : list(q, "relay")) {
            JsonObject cmd = e.getAsJsonObject();
            JsonObject line = outputStatus(m, "relay", intOf(cmd, "index", 0));
            switch (intOf(cmd, "action", -1)) {
                case 0:     // off: back to the line's program
                    line.addProperty("state", 0);
                    line.remove("origin");
                    line.remove("time");
                    break;
                case 3:     // forced on, for "time" (hh:mm) when given
                    line.addProperty("state", 1);
                    line.addProperty("origin", 3);
                    if (cmd.has("time")) line.add("time", cmd.get("time"));
                    else line.remove("time");
                    break;
                case 4:
                    line.addProperty("color", intOf(line, "color", 0) + 1);
                    break;
                default:
                    break;
            }
        }
    }

    /** {"inputs":{"<index>":{"reset":true}}}: the device forgets the input's measures. */
    private void resetInputIfAsked(JsonObject m, String index, JsonElement settings) {
        if (!settings.isJsonObject() || !bool(settings.getAsJsonObject(), "reset")) return;
        for (JsonElement ie : list(m, "inputs")) {
            JsonObject input = ie.getAsJsonObject();
            if (String.valueOf(intOf(input, "index", 1) - 1).equals(index)) {
                db.getAsJsonObject("samples").add(str(input, "id"), new JsonArray());
            }
        }
    }

    /** A program of the cloud as the device holds it (the app's device program fields). */
    private static JsonObject deviceProgram(JsonObject m, JsonObject p) {
        JsonObject o = new JsonObject();
        o.add("index", p.get("index"));
        o.add("name", p.get("name"));
        JsonObject chars = obj(p, "programCharacteristics") != null ? obj(p, "programCharacteristics").deepCopy() : new JsonObject();
        o.add("programCharacteristics", chars);
        if (LIGHTING_TYPES.contains(moduleType(m))) {
            o.add("startTimes", slots(p, "startTimes"));
            o.add("endTimes", slots(p, "stationsDuration"));
            o.add("startTimesDays", slots(p, "startTimesCycles"));
        }
        if (p.has("windows")) o.add("windows", p.get("windows").deepCopy());
        return o;
    }

    /** Eight slot values (-1 when unset). */
    private static JsonArray slots(JsonObject p, String key) {
        JsonArray src = list(p, key);
        JsonArray out = new JsonArray();
        for (int i = 0; i < 8; i++) out.add(i < src.size() ? src.get(i) : new JsonPrimitive(key.equals("startTimesCycles") ? 0 : -1));
        return out;
    }

    /** A device program as the device reports it: its random flag is a boolean. */
    private static JsonObject programAnswer(JsonObject p) {
        JsonObject o = p.deepCopy();
        JsonObject chars = obj(o, "programCharacteristics");
        if (chars != null && chars.has("isRandom") && chars.get("isRandom").getAsJsonPrimitive().isNumber()) {
            chars.addProperty("isRandom", chars.get("isRandom").getAsInt() != 0);
        }
        return o;
    }

    /**
     * The device a gateway reaches over the radio: the one of the gateway's pools and gardens whose
     * serial number holds this address (characters -10 to -4). Where two hold the same address, the
     * first of the group answers, as a radio network can't tell them apart.
     */
    private JsonObject radioChild(Caller c, JsonObject gateway, String address) {
        for (JsonObject sibling : siblings(c, gateway)) {
            String sn = firstNonNull(str(sibling, "serialNumber"), "");
            if (sn.length() >= 10 && sn.substring(sn.length() - 10, sn.length() - 4).equals(address)) return sibling;
        }
        return null;
    }

    /** The other modules of the pools and gardens that hold this one, in their order. */
    private List<JsonObject> siblings(Caller c, JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (String kind : List.of("pools", "gardens")) {
            for (JsonElement ge : db.getAsJsonArray(kind)) {
                List<JsonObject> mods = groupModules(ge.getAsJsonObject());
                if (!mods.contains(m)) continue;
                for (JsonObject other : mods) {
                    if (other != m && !out.contains(other) && canSeeModule(c, str(other, "id"))) out.add(other);
                }
            }
        }
        return out;
    }

    private static String hoursMinutes(int minutes) {
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** An input expression (e.g. "x*10") applied to a value; no expression gives the value. */
    private static double evaluate(String expression, double value) {
        if (isBlank(expression)) return value;
        String e = expression.trim();
        if ("*/+-".indexOf(e.charAt(0)) >= 0) e = "x" + e;
        return new Expr(e.replaceAll("\\b(x|X|value|raw)\\b", "(" + value + ")")).parse();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    private JsonObject userView(JsonObject user) {
        JsonObject v = user.deepCopy();
        PRIVATE_USER_KEYS.forEach(v::remove);
        String name = (firstNonNull(str(user, "firstName"), "") + " " + firstNonNull(str(user, "lastName"), "")).trim();
        v.addProperty("getUserNameWithEmail", name.isEmpty() ? str(user, "email") : name + " (" + str(user, "email") + ")");
        return v;
    }

    private static int moduleType(JsonObject m) {
        try {
            return Integer.parseInt(str(m, "manufacturerType"), 16);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JsonObject findBy(String collection, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : db.getAsJsonArray(collection)) {
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        }
        return null;
    }

    private void removeWhere(String collection, Predicate<JsonObject> test) {
        JsonArray a = db.getAsJsonArray(collection);
        for (int i = a.size() - 1; i >= 0; i--) {
            if (a.get(i).isJsonObject() && test.test(a.get(i).getAsJsonObject())) a.remove(i);
        }
    }

    private static void removeRef(JsonArray a, String id) {
        for (int i = a.size() - 1; i >= 0; i--) {
            if (id != null && id.equals(ref(a.get(i), null))) a.remove(i);
        }
    }

    /** An id given as "x" or {"id":"x"}, directly or under key. */
    private static String ref(JsonElement e, String key) {
        if (e == null || e.isJsonNull()) return null;
        if (key != null) {
            if (!e.isJsonObject()) return null;
            return ref(e.getAsJsonObject().get(key), null);
        }
        if (e.isJsonObject()) return str(e.getAsJsonObject(), "id");
        return e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject idRef(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    static String str(JsonObject o, String k) {
        if (o == null) return null;
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject() && e.getAsJsonObject().has("id")) return str(e.getAsJsonObject(), "id");
        return e.toString();
    }

    private static int intOf(JsonObject o, String k, int def) {
        try {
            JsonElement e = o.get(k);
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray one = new JsonArray();
        one.add(e);
        return one;
    }

    /** The array under k, or an empty one (not stored) when missing. */
    private static JsonArray list(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** The array under k, created (and stored) when missing. */
    private static JsonArray arrOf(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        o.add(k, a);
        return a;
    }

    private static boolean contains(JsonArray a, String value) {
        if (a == null || value == null) return false;
        for (JsonElement e : a) {
            if (value.equals(ref(e, null))) return true;
        }
        return false;
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (var en : from.entrySet()) into.add(en.getKey(), en.getValue().deepCopy());
    }

    private static JsonObject withArray(JsonObject o, String k, JsonArray a) {
        o.add(k, a);
        return o;
    }

    private static JsonObject withProp(JsonObject o, String k, JsonElement v) {
        o.add(k, v);
        return o;
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private String newId(String prefix) {
        return prefix + "-" + HexFormat.of().formatHex(bytes(6));
    }

    static String iso(Instant t) {
        return ISO.format(t);
    }

    /** ISO-8601 text, epoch milliseconds, or java.util.Date.toString() text (what org.json makes of a Date). */
    static Instant date(JsonElement e) {
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        if (e.getAsJsonPrimitive().isNumber()) return Instant.ofEpochMilli(e.getAsLong());
        String s = e.getAsString().trim();
        try {
            return Instant.parse(s);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return java.time.OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        try {
            return java.time.LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s).toInstant();
        } catch (ParseException ignored) {
        }
        return null;
    }

    /** + - * / and parentheses over numbers, for input expressions. */
    private static final class Expr {
        private final String s;
        private int i;

        Expr(String s) {
            this.s = s.replace(" ", "");
        }

        double parse() {
            double v = sum();
            if (i != s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private double sum() {
            double v = product();
            while (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                v = s.charAt(i++) == '+' ? v + product() : v - product();
            }
            return v;
        }

        private double product() {
            double v = unary();
            while (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                v = s.charAt(i++) == '*' ? v * unary() : v / unary();
            }
            return v;
        }

        private double unary() {
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
                return -unary();
            }
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                double v = sum();
                if (i >= s.length() || s.charAt(i++) != ')') throw new IllegalArgumentException("missing )");
                return v;
            }
            int start = i;
            while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == 'E' || s.charAt(i) == 'e')) i++;
            return Double.parseDouble(s.substring(start, i));
        }
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }
}
