/*
 * Serializable data holder for one camera: connection fields, credentials and a position stored as
 * decimal-degree strings. The map code parses the latitude and longitude and treats an empty
 * string as no position.
 */
package com.elvalio.ipcam;

import java.io.Serializable;

public class Obj_Cam implements Serializable, Cloneable
{
	/**
	 * Keeps the serialized form, which is passed in Intent extras, compatible as long as this
	 * value stays the same.
	 */
	private static final long serialVersionUID = -4788959150153956856L;
	
	private String name;
	private String host;
	private String http_port;
	private String rtsp_port;
	private String rtsp_path;
	private String user;
	private String pwd;
	
	private String longitude;
	private String latitude;
	
	/**
	 * Every field starts as "", so callers can test length() without a null check.
	 */
	public Obj_Cam()
	{
		this("", "", "", "", "", "", "", "", "");
	}
	
	/**
	 * The last two parameters are longitude and then latitude, which is the reverse of the order
	 * the map code reads them.
	 */
	public Obj_Cam(String name, String host, String http_port, String rtsp_port, String rtsp_path, String user, String pwd, String longitude, String latitude)
	{
		setName(name);
		setHost(host);
		setHttpPort(http_port);
		setRtspPort(rtsp_port);
		setRtspPath(rtsp_path);
		setUser(user);
		setPwd(pwd);
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getHttpPort()
	{
		return http_port;
	}

	public void setHttpPort(String http_port)
	{
		this.http_port = http_port;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * A shallow field copy; because String is immutable, setting a field on the copy does not
	 * change the original.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public String getRtspPort()
	{
		return rtsp_port;
	}

	public void setRtspPort(String rtsp_port)
	{
		this.rtsp_port = rtsp_port;
	}

	public String getRtspPath()
	{
		return rtsp_path;
	}

	public void setRtspPath(String rtsp_path)
	{
		this.rtsp_path = rtsp_path;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPwd()
	{
		return pwd;
	}

	public void setPwd(String pwd)
	{
		this.pwd = pwd;
	}

	public String getLongitude()
	{
		return longitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public void setLatitude(String latitude)
	{
		this.latitude = latitude;
	}
}
