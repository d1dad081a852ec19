/*
 * Holds one volume of a book as read from the service's JSON: its name, several integer indexes
 * and keys, and the list of chapters it contains. Each field is marked @JsonField for the JSON
 * mapper and exposed through plain getters and setters.
 */
package com.quavivex.android.ILYReader.reader.unicom;

import json.JsonField;

import java.io.Serializable;
import java.util.ArrayList;

public class VolumeInfoUnicom implements Serializable {

	/**
	 * Fixed so that Java serialization of stored instances keeps matching after recompiling, as
	 * long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -7923792645982257213L;

	/**
	 * Has no initializer, so the list stays null until it is set; callers check for null before
	 * iterating.
	 */
	@JsonField
	private ArrayList<ChapterInfoUnicom> charpterinfo;

	@JsonField
	private Integer productindex;

	@JsonField
	private Integer servicekey;

	@JsonField
	private Integer volumeallindex;

	@JsonField
	private Integer volumeindex;

	@JsonField
	private String volumename;

	@JsonField
	private Integer volumeseno;

	public ArrayList<ChapterInfoUnicom> getCharpterinfo() {
		return charpterinfo;
	}

	public void setCharpterinfo(ArrayList<ChapterInfoUnicom> charpterinfo) {
		this.charpterinfo = charpterinfo;
	}

	public Integer getProductindex() {
		return productindex;
	}

	public void setProductindex(Integer productindex) {
		this.productindex = productindex;
	}

	public Integer getServicekey() {
		return servicekey;
	}

	public void setServicekey(Integer servicekey) {
		this.servicekey = servicekey;
	}

	public Integer getVolumeallindex() {
		return volumeallindex;
	}

	public void setVolumeallindex(Integer volumeallindex) {
		this.volumeallindex = volumeallindex;
	}

	public Integer getVolumeindex() {
		return volumeindex;
	}

	public void setVolumeindex(Integer volumeindex) {
		this.volumeindex = volumeindex;
	}

	public String getVolumename() {
		return volumename;
	}

	public void setVolumename(String volumename) {
		this.volumename = volumename;
	}

	public Integer getVolumeseno() {
		return volumeseno;
	}

	public void setVolumeseno(Integer volumeseno) {
		this.volumeseno = volumeseno;
	}

}
