/*
 * Defines a catalog of call-ending and failure reasons as shared ErrorCode instances, each pairing
 * a numeric id with a symbolic name and a readable description. Callers either read the predefined
 * constants or build their own through the public constructor, then inspect a code through its
 * three getters. Ids come in blocks of one hundred starting at 10000, and the descriptions in each
 * block share a theme: hangups, devices, callee responses, request failures and application URLs.
 */
package com.brarotro.webrtc.sdk.api.model;

/**
 * Because equals and hashCode are inherited from Object, two ErrorCode objects are equal only when
 * they are the same instance. A code built with id 10000 is therefore not equal to NORMAL_HANGUP,
 * so matching by value goes through getId() or getName().
 */
public class ErrorCode {
    /**
     * The name string repeats the constant's field name, so NORMAL_HANGUP.getName() returns
     * "NORMAL_HANGUP".
     */
    public static final ErrorCode NORMAL_HANGUP = new ErrorCode(10000, "NORMAL_HANGUP", "The call ended due to a hangup initiated " +
            "by the caller, callee, or API.");
    public static final ErrorCode ANSWERED_ELSEWHERE = new ErrorCode(10001, "ANSWERED_ELSEWHERE", "Another device answered the call.");
    public static final ErrorCode MACHINE_DETECTED = new ErrorCode(10002, "MACHINE_DETECTED", "A voice machine answered the call.");
    public static final ErrorCode HUMAN_DETECTED = new ErrorCode(10003, "HUMAN_DETECTED", "A person (not a voice machine) answered the call.");

    /**
     * The block starting at 10100 covers camera, microphone and media problems.
     */
    public static final ErrorCode DEVICE_FORBIDDEN = new ErrorCode(10100, "DEVICE_FORBIDDEN", "Permission to use camera and/or microphone was denied.");
    public static final ErrorCode DEVICE_NOT_FOUND = new ErrorCode(10101, "DEVICE_NOT_FOUND", "Camera and/or microphone not found.");
    public static final ErrorCode DEVICE_UNAVAILABLE = new ErrorCode(10102, "DEVICE_UNAVAILABLE", "Camera and/or microphone not available.");
    public static final ErrorCode MEDIA_ERROR = new ErrorCode(10103, "MEDIA_ERROR", "Media invalid or unavailable.");

    /**
     * The block starting at 10200 covers how the called end user responded.
     */
    public static final ErrorCode NO_ANSWER = new ErrorCode(10200, "NO_ANSWER", "The end user received a call but didn't answer it.");
    public static final ErrorCode BUSY = new ErrorCode(10201, "BUSY", "The end user is currently busy to receive the voice call.");
    public static final ErrorCode CANCELLED = new ErrorCode(10202, "CANCELLED", "The end user canceled the call.");
    public static final ErrorCode REJECTED = new ErrorCode(10203, "REJECTED", "The destination cannot join the call at the moment.");

    /**
     * The block starting at 10300 covers rejected or failed requests; UNKNOWN at 10310 is the code
     * for an unexplained end.
     */
    public static final ErrorCode FORBIDDEN = new ErrorCode(10300, "FORBIDDEN", "The received request was rejected.");
    public static final ErrorCode INSUFFICIENT_FUNDS = new ErrorCode(10301, "INSUFFICIENT_FUNDS", "Insufficient funds to make a call.");
    public static final ErrorCode UNAUTHENTICATED = new ErrorCode(10302, "UNAUTHENTICATED", "The request requires user authentication on the operator's end.");
    public static final ErrorCode DESTINATION_NOT_FOUND = new ErrorCode(10303, "DESTINATION_NOT_FOUND", "The server has definitive information that the user does not exist.");
    public static final ErrorCode DESTINATION_UNAVAILABLE = new ErrorCode(10304, "DESTINATION_UNAVAILABLE", "The destination is currently out of service.");
    public static final ErrorCode INVALID_DESTINATION = new ErrorCode(10305, "INVALID_DESTINATION", "The specified destination is invalid.");
    public static final ErrorCode INVALID_REQUEST = new ErrorCode(10306, "INVALID_REQUEST", "The format of the request is invalid.");
    public static final ErrorCode REQUEST_TIMEOUT = new ErrorCode(10307, "REQUEST_TIMEOUT", "There was no coverage for a specific destination, or the end user could not be reached in time for the call.");
    public static final ErrorCode NETWORK_ERROR = new ErrorCode(10308, "NETWORK_ERROR", "There has been a network connection error.");
    public static final ErrorCode SERVICE_UNAVAILABLE = new ErrorCode(10309, "SERVICE_UNAVAILABLE", "Service currently unavailable.");
    public static final ErrorCode UNKNOWN = new ErrorCode(10310, "UNKNOWN", "The call has ended due to an unknown reason.");
    public static final ErrorCode FEATURE_UNAVAILABLE = new ErrorCode(10311, "FEATURE_UNAVAILABLE", "The requested feature is not enabled.");

    /**
     * The block starting at 10400 covers failures reaching or reading the application URL.
     */
    public static final ErrorCode URL_NOT_FOUND = new ErrorCode(10400, "URL_NOT_FOUND", "The specified application URL does not exist or cannot be found.");
    public static final ErrorCode URL_UNREACHABLE = new ErrorCode(10401, "URL_UNREACHABLE", "The specified application URL is unreachable.");
    public static final ErrorCode INVALID_RESPONSE = new ErrorCode(10402, "INVALID_RESPONSE", "Specified application returned response with invalid format.");

    /**
     * These fields are not final, but nothing in the class reassigns them after construction, so
     * each instance keeps its values.
     */
    private int id;
    private String name;
    private String description;

    /**
     * No check is made on the arguments, so duplicate ids, null names or null descriptions are
     * stored as given.
     */
    public ErrorCode(int id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
