/*
 * STAND-IN of the smart parking API (part of the EASE API stand-in, see EaseApiServer), for
 * development and tests only. It keeps one parking per license plate in memory and answers in the
 * JSON of SmartParkingWorker.ParkingSessionResponse: only "status", "next_sample" (seconds) and
 * "call_to_action", since the app's reader fails on any other field.
 *
 * Rules:
 * - start: remembers the parking spot (parking_spot, else location_update coordinates); next 60 s.
 * - update: the distance between the parking spot and location_update, and location_update's
 *   activity (IN_VEHICLE / ON_BICYCLE, confidence 0..1 or 0..100), decide:
 *   moved more than 150 m, or a vehicle activity with confidence >= 0.75 -> call_to_action
 *   {"action":"STOP","confidence":"HIGH"}, next 30 s; moved more than 50 m or any vehicle activity ->
 *   {"action":"WARNING","confidence":"MEDIUM"}, next 30 s; else no call to action, and the interval
 *   doubles with every quiet update: 60, 120, 240, 480, then 900 s at most. An update for a plate
 *   without a parking (e.g. after a restart) starts one from its parking_spot.
 * - stop: forgets the plate; status "success", or "not_found" when no parking was kept.
 */
package com.evtevex.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SmartMoveStub {

    /** The kept state of one plate's parking. */
    private static class Parking {
        final double latitude;
        final double longitude;
        int quietUpdates;

        Parking(JsonNode coordinates) {
            latitude = coordinates.path("latitude").asDouble();
            longitude = coordinates.path("longitude").asDouble();
        }
    }

    private final Map<String, Parking> mParkings = new ConcurrentHashMap<>();

    /** @param kind "start", "update" or "stop" */
    ObjectNode answer(String kind, String plate, JsonNode request) {
        ObjectNode answer = EaseApiServer.MAPPER.createObjectNode().put("status", "success");
        JsonNode spot = request.path("parking_spot").path("coordinates");
        JsonNode update = request.path("location_update");
        if ("stop".equals(kind)) {
            if (mParkings.remove(plate) == null) {
                answer.put("status", "not_found");
            }
            return answer;
        }
        if ("start".equals(kind)) {
            mParkings.put(plate, new Parking(spot.isObject() ? spot : update.path("coordinates")));
            return answer.put("next_sample", 60);
        }
        Parking parking = mParkings.computeIfAbsent(plate, p -> new Parking(spot));
        double moved = update.has("coordinates") ? distanceMetres(parking, update.get("coordinates")) : 0;
        String activity = update.path("activity").path("type").asText("");
        double confidence = update.path("activity").path("confidence").asDouble();
        confidence = confidence > 1 ? confidence / 100 : confidence;
        boolean vehicle = "IN_VEHICLE".equals(activity) || "ON_BICYCLE".equals(activity);
        synchronized (parking) {
            if (moved > 150 || vehicle && confidence >= 0.75) {
                parking.quietUpdates = 0;
                answer.putObject("call_to_action").put("action", "STOP").put("confidence", "HIGH");
                return answer.put("next_sample", 30);
            }
            if (moved > 50 || vehicle) {
                parking.quietUpdates = 0;
                answer.putObject("call_to_action").put("action", "WARNING").put("confidence", "MEDIUM");
                return answer.put("next_sample", 30);
            }
            parking.quietUpdates++;
            return answer.put("next_sample", Math.min(60 << Math.min(parking.quietUpdates - 1, 4), 900));
        }
    }

    /** Haversine distance in metres. */
    private static double distanceMetres(Parking parking, JsonNode to) {
        double lat1 = Math.toRadians(parking.latitude);
        double lat2 = Math.toRadians(to.path("latitude").asDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.path("longitude").asDouble() - parking.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.min(1, a)));
    }
}
