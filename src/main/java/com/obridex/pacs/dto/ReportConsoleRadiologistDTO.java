package com.obridex.pacs.dto;

import com.obridex.pacs.entities.OnlineUser;

/**
 * One entry of the Report Console's radiologist picker: the display name and the email that
 * reports are signed with.
 */
public class ReportConsoleRadiologistDTO {
    private String name;
    private String email;

    public ReportConsoleRadiologistDTO() {
    }

    public ReportConsoleRadiologistDTO(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * The user must not be null. Name and email are copied as they are, nulls included.
     */
    public static ReportConsoleRadiologistDTO from(OnlineUser user) {
        return new ReportConsoleRadiologistDTO(user.getName(), user.getEmail());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
