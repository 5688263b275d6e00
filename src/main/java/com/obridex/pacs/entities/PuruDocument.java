package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

/**
 * A file kept for an entity (for a study: its uploaded documents and generated images), with where
 * it lies locally and online. Rows are looked up by type and primary key of the owning entity.
 */
@Entity
@Table(name = "PuruDocument",
        indexes = @Index(name = "idx_document_owner", columnList = "type, primaryKey"))
public class PuruDocument {

    /**
     * Assigned by the database on insert and unrelated to primaryKey, which names the owning
     * entity. Lookups by owner go through the (type, primaryKey) index with the owner's id as
     * text, e.g. "42" for study 42.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Kind of the owning entity, e.g. "Study".
    @Column(length = 50)
    private String type;

    // Id of the owning entity, as text.
    @Column(length = 100)
    private String primaryKey;

    /**
     * Stored by constant name, so renaming a DocumentSource constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private PuruPacsConstant.DocumentSource source;

    /**
     * No length given, so the JPA default of 255 characters applies.
     */
    private String fileName;

    /**
     * Extension and format each fit at most 20 characters.
     */
    @Column(length = 20)
    private String extension;

    @Column(length = 20)
    private String format;

    /**
     * httpUrl and the two paths each fit 1000 characters; onlineUrl gets 2000 because signed links
     * run longer.
     */
    @Column(length = 1000)
    private String httpUrl;

    @Column(length = 1000)
    private String absolutePath;

    @Column(length = 1000)
    private String relativePath;

    // Object name in the cloud bucket.
    @Column(length = 1000)
    private String relativeOnlineUrl;

    // Link returned by the cloud upload; may be a long signed URL.
    @Column(length = 2000)
    private String onlineUrl;

    public PuruDocument() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public PuruPacsConstant.DocumentSource getSource() {
        return source;
    }

    public void setSource(PuruPacsConstant.DocumentSource source) {
        this.source = source;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getRelativeOnlineUrl() {
        return relativeOnlineUrl;
    }

    public void setRelativeOnlineUrl(String relativeOnlineUrl) {
        this.relativeOnlineUrl = relativeOnlineUrl;
    }

    public String getOnlineUrl() {
        return onlineUrl;
    }

    public void setOnlineUrl(String onlineUrl) {
        this.onlineUrl = onlineUrl;
    }
}
