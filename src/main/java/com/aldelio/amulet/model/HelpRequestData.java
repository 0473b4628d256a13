/*
 * Data holder for a help request and its author: text, tags, urgency, image, place, coordinates,
 * status flags and timestamps, all as public fields with no checks.
 */
package com.aldelio.amulet.model;

import android.net.Uri;

import java.util.Date;

/**
 * Simple data class for creating help request
 */
public class HelpRequestData {
    public Long userId;
    public String user;
    // text for help
    public String helpText;
    // tags
    public String tags;
    // urgency
    public int urgency;
    public String actions;
    public Uri imageUri;

    public Uri userImage;

    public int id;
    public long serverId;
    public String location;
    /**
     * Boxed, so an unset coordinate is null rather than 0.
     */
    public Double longitude;
    public Double latitude;
    public int isDeleted;
    public int isClosed;
    public Date createdDt;
    public Date updatedDt;


    @Override
    public String toString() {
        return "[ " +
                serverId + ", " +
                userId + ", " +
                user + ", " +
                helpText + ", " +
                "[" + tags + "], " +
                urgency + ", " +
                actions + ", " +
                imageUri + ", " +
                location + ", " +
                ", " +
                latitude + ", " +
                ", " +
                longitude + ", " +
                isDeleted + ", " +
                isClosed + ", " +
                createdDt + ", " +
                updatedDt + ", " +
                userImage +
                " ]";
    }
}
