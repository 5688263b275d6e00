/*
 * Records, for each pair of protocol name and modality, whether its instances need uploading.
 */
package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints={@UniqueConstraint(columnNames = {"protocol_name", "modality"})})
public class ProtocolSetupInfo {
	// Primitive long, so an unsaved entity reads 0 until the database identity column assigns the
	// value on insert.
	@Id
	@Column(length = 30)
	@GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;
	@Column(name = "protocol_name")
	private String protocolName;
	private String modality;
	private boolean uploadNeeded;
	
	public ProtocolSetupInfo() {
		
	}
	
	// Leaves id at 0 so that the database assigns it.
	public ProtocolSetupInfo(String protocolName, String modality, boolean uploadNeeded) {
		this.protocolName = protocolName;
		this.modality = modality;
		this.uploadNeeded = uploadNeeded;
	}
	
	public String getModality() {
		return modality;
	}
	public void setModality(String modality) {
		this.modality = modality;
	}
	
	public String getProtocolName() {
		return protocolName;
	}
	
	public void setProtocolName(String protocolName) {
		this.protocolName = protocolName;
	}
	
	public boolean getUploadNeeded() {
		return uploadNeeded;
	}
	
	public void setUploadNeeded(boolean uploadNeeded) {
		this.uploadNeeded = uploadNeeded;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
}
