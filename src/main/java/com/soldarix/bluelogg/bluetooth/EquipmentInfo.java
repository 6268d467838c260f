/*
 * Holds one equipment entry parsed from the equipment_list resource: a name matched against device
 * names, an address and an integer code.
 */
package com.soldarix.bluelogg.bluetooth;

public class EquipmentInfo
{
	private String name, address;
	private int code;

	public EquipmentInfo(String name, String address, int code)
	{
		this.name = name;
		this.address = address;
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	String getAddress()
	{
		return address;
	}

	int getCode()
	{
		return code;
	}

}
