/*
 * Static helpers over the gnu.io communications API that list the ports the platform reports and
 * open one serial port by name. listSerialPorts keeps only serial-type port names,
 * arraySerialPorts copies them into an array, and getPortIdentifiers returns every identifier of
 * any type. createConnect opens a named port and sets fixed line settings before returning it,
 * passing each lookup, open or setup failure on to the caller as a checked exception.
 */
package com.selnelor.fastboot.utilitily;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SerialHelper
{
	/**
	 * list the available COM port's name, eg. COM3、COM5
	 */
	public static List<String> listSerialPorts()
	{
		List<String> ports = new ArrayList<String>();
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements())
		{
			portId = (CommPortIdentifier) portList.nextElement();
			// Other port types, such as parallel ports, are skipped here.
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				ports.add(portId.getName());
			}
		}
		return ports;
	}

	/**
	 * to an String array
	 */
	public static String[] arraySerialPorts()
	{
		List<String> listPortNames = listSerialPorts();
		return listPortNames.toArray(new String[listPortNames.size()]);
	}

	/**
	 * list all port identifiers, of any port type
	 */
	@SuppressWarnings("unchecked")
	public static List<CommPortIdentifier> getPortIdentifiers()
	{
		List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		Enumeration<?> portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements())
		{
			portId = (CommPortIdentifier) portList.nextElement();
			ports.add(portId);
		}
		return ports;
	}

	@SuppressWarnings("deprecation")
	public static SerialPort createConnect(String portName)
			throws IOException, NoSuchPortException, PortInUseException,
			UnsupportedCommOperationException
	{
		SerialPort serialPort = null;
		// An unknown port name throws NoSuchPortException here.
		CommPortIdentifier portId = CommPortIdentifier
				.getPortIdentifier(portName);
		// The owner name is this class's name, and the call waits up to 2000 ms for the port
		// before throwing PortInUseException.
		serialPort = (SerialPort) portId.open(SerialHelper.class.getName(),
				2000);
		// The settings are 115200 baud, 8 data bits, 1 stop bit and parity 0, which is no parity
		// in the SerialPort constants.
		serialPort.setSerialPortParams(115200, 8, 1, 0);
		serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
		return serialPort;
	}
}
