package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * One installation setting, stored as a name/value row. Setup and the settings dialog write them;
 * VariableFactoryService reads them.
 */
@Entity
public class PuruProperty {

    /**
     * The name is the primary key, so there is one row per setting name.
     */
    @Id
    private String name;

    /**
     * Values longer than 2000 characters do not fit.
     */
    @Column(length = 2000)
    private String value;

    public PuruProperty() {
    }

    public PuruProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
