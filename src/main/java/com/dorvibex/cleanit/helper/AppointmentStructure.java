/*
 * Plain data holder for one appointment choice: start and end labels, a flag for whether dates are
 * shown, an integer appointment type and an integer actual time. Setters store values without
 * checks. Fields left unset read as null, false or 0.
 */
package com.dorvibex.cleanit.helper;

public class AppointmentStructure {
    private String startLabel;
    private String endLabel;
    private boolean showDates;
    private int appointmentType;
    private int actualTime;

    public int getActualTime() {
        return actualTime;
    }

    public void setActualTime(int actualTime) {
        this.actualTime = actualTime;
    }

    public int getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(int appointmentType) {
        this.appointmentType = appointmentType;
    }

    public String getEndLabel() {
        return endLabel;
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }

    public boolean isShowDates() {
        return showDates;
    }

    public void setShowDates(boolean showDates) {
        this.showDates = showDates;
    }

    public String getStartLabel() {
        return startLabel;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }
}
