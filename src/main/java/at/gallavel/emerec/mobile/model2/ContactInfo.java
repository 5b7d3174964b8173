/*
 * Describes a contact person, with Gson mapping each field to the JSON key in its @SerializedName.
 * Fields are boxed or String, so any of them may be null. The name getters are the exception: they
 * never return null. The class is Serializable, so its fields also take part in Java
 * serialization.
 */
package at.gallavel.emerec.mobile.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

public class ContactInfo implements Serializable {

    @Expose
    @SerializedName("addition_1")   @Getter @Setter private String addition1;
    @Expose
    @SerializedName("addition_2")   @Getter @Setter private String addition2;
    @Expose
    @SerializedName("addition_3")   @Getter @Setter private String addition3;
    @Expose
    @SerializedName("addition_4")   @Getter @Setter private String addition4;
    @Expose
    @SerializedName("addition_5")   @Getter @Setter private String addition5;
    @Expose
    @SerializedName("country")      @Getter @Setter private Integer country;
    @Expose
    @SerializedName("door")         @Getter @Setter private String door;
    @Expose
    @SerializedName("draegerman")   @Getter @Setter private Boolean draegerman;
    @Expose
    @SerializedName("eMail")        @Getter @Setter private String eMail;
    @Expose
    @SerializedName("eMail_2")      @Getter @Setter private String eMail2;
    /**
     * Only a setter is generated, because getFirstname below replaces the Lombok getter to
     * substitute an empty string.
     */
    @Expose
    @SerializedName("firstname")    @Setter private String firstname;
    @Expose
    @SerializedName("grade")        @Getter @Setter private String grade;
    /**
     * Boxed Long, so a contact without an id reads null rather than 0.
     */
    @Expose
    @SerializedName("id")           @Getter @Setter private Long id;
    @Expose
    @SerializedName("mobile")       @Getter @Setter private String mobile;
    @Expose
    @SerializedName("mobileBusiness") @Getter @Setter private String mobileBusiness;
    @Expose
    @SerializedName("municipal")    @Getter @Setter private String municipal;
    @Expose
    @SerializedName("number")       @Getter @Setter private String number;
    @Expose
    @SerializedName("organisation") @Getter @Setter private String organisation;
    @Expose
    @SerializedName("plz")          @Getter @Setter private String plz;
    @Expose
    @SerializedName("profession")   @Getter @Setter private String profession;
    @Expose
    @SerializedName("street")       @Getter @Setter private String street;
    /**
     * Setter only, for the same reason as firstname: getSurname is written by hand.
     */
    @Expose
    @SerializedName("surname")      @Setter private String surname;
    @Expose
    @SerializedName("svnr")         @Getter @Setter private String svnr;
    @Expose
    @SerializedName("tel")          @Getter @Setter private String tel;
    @Expose
    @SerializedName("telBusiness")  @Getter @Setter private String telBusiness;
    @Expose
    @SerializedName("title")        @Getter @Setter private String title;

    /**
     * Turns a missing name into "", so callers can join first name and surname without a null
     * check. A first name of null and a surname of "Doe" gives "" and "Doe".
     */
    public String getFirstname() { return this.firstname == null ? "" : this.firstname; }
    public String getSurname() { return this.surname == null ? "" : this.surname; }

}
