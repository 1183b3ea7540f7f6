/*
 * Carries descriptive license details (company name and website, contact name and email, contract
 * start and end dates, and a free-form note) as seven nullable strings that Jackson reads from and
 * writes to JSON. Each field can be filled by Jackson through its annotated setter, by the
 * chainable method of the same name, or by the plain setter, and is read back through the
 * annotated getter. equals, hashCode and toString each cover the same seven fields, so a new field
 * has to be added to all three to keep them in step.
 */
package org.apache.ignite.rest.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * License information contains the various description of the licensing
 */
@JsonPropertyOrder({
  // Fixes the key order of the written JSON object. Listing the constants rather than literals
  // ties this order to the keys used by the getters and setters.
  LicenseInfos.JSON_PROPERTY_COMPANY_NAME,
  LicenseInfos.JSON_PROPERTY_COMPANY_WEBSITE,
  LicenseInfos.JSON_PROPERTY_CONTACT_EMAIL,
  LicenseInfos.JSON_PROPERTY_CONTACT_NAME,
  LicenseInfos.JSON_PROPERTY_CONTRACT_END_DATE,
  LicenseInfos.JSON_PROPERTY_CONTRACT_START_DATE,
  LicenseInfos.JSON_PROPERTY_LICENSE_NOTE
})
@JsonTypeName("License_infos")
public class LicenseInfos {
  // Each JSON_PROPERTY constant names the JSON key for its field on both the getter and the
  // setter, so editing one string renames the key for reading and writing alike.
  public static final String JSON_PROPERTY_COMPANY_NAME = "companyName";
  // The strings are kept exactly as received; nothing in the class checks a date, website or email
  // format.
  private String companyName;

  public static final String JSON_PROPERTY_COMPANY_WEBSITE = "companyWebsite";
  private String companyWebsite;

  public static final String JSON_PROPERTY_CONTACT_EMAIL = "contactEmail";
  private String contactEmail;

  public static final String JSON_PROPERTY_CONTACT_NAME = "contactName";
  private String contactName;

  public static final String JSON_PROPERTY_CONTRACT_END_DATE = "contractEndDate";
  private String contractEndDate;

  public static final String JSON_PROPERTY_CONTRACT_START_DATE = "contractStartDate";
  private String contractStartDate;

  public static final String JSON_PROPERTY_LICENSE_NOTE = "licenseNote";
  private String licenseNote;

  // Leaves every field null; Jackson calls this constructor first and then the setters for
  // whichever keys are present.
  public LicenseInfos() {
  }

  // Stores the value like setCompanyName but returns this, so a caller can write new
  // LicenseInfos().companyName(x).contactEmail(y) in one expression. Every field below has the
  // same pair of methods.
  public LicenseInfos companyName(String companyName) {
    this.companyName = companyName;
    return this;
  }

  /**
   * Compay name
   * @return companyName
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_COMPANY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCompanyName() {
    return companyName;
  }


  // Carries the same key as the getter, so incoming companyName values land here. USE_DEFAULTS
  // leaves the choice of writing or omitting a null to the mapper's or class's own inclusion
  // setting.
  @JsonProperty(JSON_PROPERTY_COMPANY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }


  public LicenseInfos companyWebsite(String companyWebsite) {
    this.companyWebsite = companyWebsite;
    return this;
  }

  /**
   * Compay website
   * @return companyWebsite
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_COMPANY_WEBSITE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCompanyWebsite() {
    return companyWebsite;
  }


  @JsonProperty(JSON_PROPERTY_COMPANY_WEBSITE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCompanyWebsite(String companyWebsite) {
    this.companyWebsite = companyWebsite;
  }


  public LicenseInfos contactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
    return this;
  }

  /**
   * Company contact email
   * @return contactEmail
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CONTACT_EMAIL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getContactEmail() {
    return contactEmail;
  }


  @JsonProperty(JSON_PROPERTY_CONTACT_EMAIL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setContactEmail(String contactEmail) {
    this.contactEmail = contactEmail;
  }


  public LicenseInfos contactName(String contactName) {
    this.contactName = contactName;
    return this;
  }

  /**
   * Company contact
   * @return contactName
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CONTACT_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getContactName() {
    return contactName;
  }


  @JsonProperty(JSON_PROPERTY_CONTACT_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setContactName(String contactName) {
    this.contactName = contactName;
  }


  public LicenseInfos contractEndDate(String contractEndDate) {
    this.contractEndDate = contractEndDate;
    return this;
  }

  /**
   * License contract end date
   * @return contractEndDate
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CONTRACT_END_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getContractEndDate() {
    return contractEndDate;
  }


  @JsonProperty(JSON_PROPERTY_CONTRACT_END_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setContractEndDate(String contractEndDate) {
    this.contractEndDate = contractEndDate;
  }


  public LicenseInfos contractStartDate(String contractStartDate) {
    this.contractStartDate = contractStartDate;
    return this;
  }

  /**
   * LIcense contract start date
   * @return contractStartDate
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_CONTRACT_START_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getContractStartDate() {
    return contractStartDate;
  }


  @JsonProperty(JSON_PROPERTY_CONTRACT_START_DATE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setContractStartDate(String contractStartDate) {
    this.contractStartDate = contractStartDate;
  }


  public LicenseInfos licenseNote(String licenseNote) {
    this.licenseNote = licenseNote;
    return this;
  }

  /**
   * License note
   * @return licenseNote
  */
  @jakarta.annotation.Nullable 
  @JsonProperty(JSON_PROPERTY_LICENSE_NOTE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getLicenseNote() {
    return licenseNote;
  }


  @JsonProperty(JSON_PROPERTY_LICENSE_NOTE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setLicenseNote(String licenseNote) {
    this.licenseNote = licenseNote;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance is never equal to a
    // plain LicenseInfos, which keeps the comparison symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseInfos licenseInfos = (LicenseInfos) o;
    // Objects.equals counts two nulls as equal, so two freshly built instances compare equal.
    return Objects.equals(this.companyName, licenseInfos.companyName) &&
        Objects.equals(this.companyWebsite, licenseInfos.companyWebsite) &&
        Objects.equals(this.contactEmail, licenseInfos.contactEmail) &&
        Objects.equals(this.contactName, licenseInfos.contactName) &&
        Objects.equals(this.contractEndDate, licenseInfos.contractEndDate) &&
        Objects.equals(this.contractStartDate, licenseInfos.contractStartDate) &&
        Objects.equals(this.licenseNote, licenseInfos.licenseNote);
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal objects hash alike. Because all fields are
    // mutable, changing one after the object is stored in a HashSet or used as a HashMap key
    // strands it under its old hash.
    return Objects.hash(companyName, companyWebsite, contactEmail, contactName, contractEndDate, contractStartDate, licenseNote);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseInfos {\n");
    sb.append("    companyName: ").append(toIndentedString(companyName)).append("\n");
    sb.append("    companyWebsite: ").append(toIndentedString(companyWebsite)).append("\n");
    sb.append("    contactEmail: ").append(toIndentedString(contactEmail)).append("\n");
    sb.append("    contactName: ").append(toIndentedString(contactName)).append("\n");
    sb.append("    contractEndDate: ").append(toIndentedString(contractEndDate)).append("\n");
    sb.append("    contractStartDate: ").append(toIndentedString(contractStartDate)).append("\n");
    sb.append("    licenseNote: ").append(toIndentedString(licenseNote)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null rather than failing on a toString call.
    if (o == null) {
      return "null";
    }
    // For example, text 'a\nb' becomes 'a\n    b', lining up under its field. The first line needs
    // no indent because toString has already written the field prefix.
    return o.toString().replace("\n", "\n    ");
  }
}
