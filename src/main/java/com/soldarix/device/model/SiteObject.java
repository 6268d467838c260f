/*
 * Holds one test's state and tells observers what changed. setName, setMeasurement and
 * createObject keep the name field equal to the held Measurement's name. Most getters are aliases
 * over the same fields. reset clears the folder and the site and operator details, then calls
 * createObject(""), so observers always hear at least code 1.
 */
package com.soldarix.device.model;

import java.io.File;
import java.util.Observable;

/**
 * A TM25R test as the screen holds it: its folder, its site and operator details, and the object
 * being measured. The name is the object's name; the note is the test's site. Observers hear 1
 * when the name or object changes and 2 when the note changes.
 */
public class SiteObject extends Observable {
    /**
     * Mirrors the held Measurement's name; the three methods that change it keep the two equal.
     */
    private String name = "";
    private String note = "";
    private String operator = "", mobile = "", email = "";
    private String contact = "", address = "", city = "", state = "", zip = "", phone = "", fax = "";
    private String equipmentModel = "", equipmentSerial = "";
    private File file;
    private Measurement object;
    private boolean saved = true;

    /**
     * Observable.notifyObservers does nothing unless setChanged came first, so observers would
     * hear nothing without it.
     */
    private void changed(int what) {
        setChanged();
        notifyObservers(what);
    }

    /** forgets the test and its object; observers stay */
    public void reset() {
        file = null;
        operator = mobile = email = "";
        contact = address = city = state = zip = phone = fax = "";
        // Observers hear 2 here only when the note was not already empty; createObject then always
        // sends 1.
        setNote("");
        createObject("");
    }

    public String getName() { return name; }
    /** observers hear of a new name only */
    public void setName(String name) {
        // The object is renamed before the equality check, so it is brought in step even when no
        // notification follows; name must not be null.
        if (object != null) object.setName(name);
        if (name.equals(this.name)) return;
        this.name = name;
        changed(1);
    }
    public String getObjectName() { return getName(); }
    public void setObjectName(String name) { setName(name); }

    public String getNote() { return note; }
    public void setNote(String note) {
        // Setting the same note again sends nothing.
        if (note.equals(this.note)) return;
        this.note = note;
        changed(2);
    }
    public String getSiteName() { return note; }

    /** the operator's name (the comment the test setup hands over) */
    public void setComment(String comment) { operator = comment; }

    public Measurement getObject() { return object; }
    public Measurement getMeasurement() { return object; }
    public void setMeasurement(Measurement measurement) {
        object = measurement;
        // A null measurement keeps the old name, but observers still hear 1; the name is set
        // directly, so no equality check applies.
        if (measurement != null) name = measurement.getName();
        changed(1);
    }

    public void createObject(String objectName) {
        object = new Measurement(objectName);
        name = objectName;
        changed(1);
    }

    public void removeObject(String objectName) {
        // Only the held object is removed, and only when the names match; setName("") then
        // notifies only if the name was not already empty.
        if (object != null && object.getName().equals(objectName)) {
            object = null;
            setName("");
        }
    }

    public void setSaved(boolean saved) { this.saved = saved; }

    public File getFile() { return file; }
    public File getDirectory() { return file; }
    public void setFile(File file) { this.file = file; }
    /**
     * Gives "" while no folder is set, as getTestId does.
     */
    public String getPath() { return file == null ? "" : file.getPath(); }
    /** the test folder's name, which is the key of the test in the store */
    public String getTestId() { return file == null ? "" : file.getName(); }
    public String getDatabase() { return getTestId(); }

    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    /**
     * These return the same three fields as getOperator, getMobile and getEmail.
     */
    public String getOperatorName() { return operator; }
    public String getOperatorRole() { return mobile; }
    public String getOperatorId() { return email; }

    public String getContact() { return contact; }
    public void setContact(String contact) { this.contact = contact; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    /**
     * These return the same site fields as the plain getters above.
     */
    public String getSiteContact() { return contact; }
    public String getSiteAddress() { return address; }
    public String getSiteCity() { return city; }
    public String getSiteState() { return state; }
    public String getSiteZipCode() { return zip; }
    public String getSitePhone() { return phone; }
    public String getSiteFax() { return fax; }

    public String getEquipmentModel() { return equipmentModel; }
    public String getEquipmentSerial() { return equipmentSerial; }
    /**
     * Only this method sets the equipment pair, and reset leaves it unchanged.
     */
    public void setEquipment(String model, String serial) {
        equipmentModel = model;
        equipmentSerial = serial;
    }
}
