/*
 * Immutable snapshot of one ICE candidate, read from the member map of an RTCStats entry and
 * tagged with a MediaType. Any member absent from the map becomes null. equals and hashCode cover
 * all nine fields, so candidates work as set elements or map keys for removing duplicates.
 */
package com.brarotro.webrtc.sdk.impl.stats;

import java.util.Objects;

import org.webrtc.RTCStats;

public class RtcIceCandidate {
    private final String protocol;
    private final String ip;
    /**
     * Boxed, so a report with no port leaves it null instead of 0.
     */
    private final Integer port;
    private final String type;
    private final MediaType mediaType;
    private final String relatedAddress;
    private final Integer relatedPort;
    private final String relayProtocol;
    private final String url;

    /**
     * Each member is cast to the type expected for it, so a value of another type throws
     * ClassCastException.
     */
    public RtcIceCandidate(RTCStats rtcStats, MediaType mediaType) {
        this.mediaType = mediaType;
        this.protocol = (String) rtcStats.getMembers().get("protocol");
        String _ip = (String) rtcStats.getMembers().get("ip");
        // Uses the "address" member when "ip" is absent. If both are present, "ip" wins.
        this.ip = _ip == null ? (String) rtcStats.getMembers().get("address") : _ip;
        this.port = (Integer) rtcStats.getMembers().get("port");
        this.type = (String) rtcStats.getMembers().get("candidateType");
        this.relatedAddress = (String) rtcStats.getMembers().get("relatedAddress");
        this.relatedPort = (Integer) rtcStats.getMembers().get("relatedPort");
        this.relayProtocol = (String) rtcStats.getMembers().get("relayProtocol");
        this.url = (String) rtcStats.getMembers().get("url");
    }

    public String getProtocol() {
        return protocol;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getRelatedAddress() {
        return relatedAddress;
    }

    public Integer getRelatedPort() {
        return relatedPort;
    }

    public String getRelayProtocol() {
        return relayProtocol;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RtcIceCandidate))
            return false;
        RtcIceCandidate that = (RtcIceCandidate) o;
        // mediaType is part of equality, so an identical candidate seen under two media types
        // counts as two values.
        return Objects.equals(protocol, that.protocol)
                && Objects.equals(ip, that.ip)
                && Objects.equals(port, that.port)
                && Objects.equals(type, that.type)
                && Objects.equals(mediaType, that.mediaType)
                && Objects.equals(relatedAddress, that.relatedAddress)
                && Objects.equals(relatedPort, that.relatedPort)
                && Objects.equals(relayProtocol, that.relayProtocol)
                && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        // Uses the same nine fields as equals, so equal candidates always hash alike.
        return Objects.hash(protocol, ip, port, type, mediaType, relatedAddress, relatedPort, relayProtocol, url);
    }
}
