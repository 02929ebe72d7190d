package com.selnelor.proc.model;

/**
 * The value axis of one timeline chart: its bounds and tick unit.
 */
public class XYPlotValue {
	private String name;
	private double lowerBound;
	private double upperBound;
	private double numbertickUnit;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(double lowerBound) {
		this.lowerBound = lowerBound;
	}

	public double getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(double upperBound) {
		this.upperBound = upperBound;
	}

	public double getNumbertickUnit() {
		return numbertickUnit;
	}

	public void setNumbertickUnit(double numbertickUnit) {
		this.numbertickUnit = numbertickUnit;
	}
}
