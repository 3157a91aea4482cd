package com.cisco.jasmin.siprai.bean;

/**
 * Mutable holder of usage figures; setters store values unchecked. SystemUsageInfo hands out one
 * shared instance, so later writes are visible to every holder.
 */
public class SystemInfoBean {
	private int cpuUsage;
	private int ramUsage;
	private int availableDso;
	private int totalDso;
	/**
	 * @return the availableDso
	 */
	public int getAvailableDso() {
		return availableDso;
	}

	/**
	 * @param availableDso the availableDso to set
	 */
	public void setAvailableDso(int availableDso) {
		this.availableDso = availableDso;
	}
	/**
	 * @return the totalDso
	 */
	public int getTotalDso() {
		return totalDso;
	}

	/**
	 * @param totalDso the totalDso to set
	 */
	public void setTotalDso(int totalDso) {
		this.totalDso = totalDso;
	}

	/**
	 * @return the cpuUsage
	 */
	public int getCpuUsage() {
		return cpuUsage;
	}
	/**
	 * @param cpuUsage the cpuUsage to set
	 */
	public void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	/**
	 * @return the ramUsage
	 */
	public int getRamUsage() {
		return ramUsage;
	}
	/**
	 * @param ramUsage the ramUsage to set
	 */
	public void setRamUsage(int ramUsage) {
		this.ramUsage = ramUsage;
	}
	@Override
	public String toString() {
		// Lists all four fields for logging.
		return "SystemInfoBean [cpuUsage=" + cpuUsage + ", ramUsage=" + ramUsage + ", availableDso=" + availableDso + ", totalDso=" + totalDso + "]";
	}

}
