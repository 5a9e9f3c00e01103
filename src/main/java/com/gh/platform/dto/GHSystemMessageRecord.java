/*
 * Plain holder; GHSystemMessageRecordDb saves and updates it by id and keeps isRead as an int.
 */
package com.gh.platform.dto;

public class GHSystemMessageRecord {
    private int id;
    private int isRead;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
