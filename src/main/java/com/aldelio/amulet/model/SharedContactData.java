/*
 * Public-field holder for a contact shared against a request, with its sharer and service type.
 */
package com.aldelio.amulet.model;

public class SharedContactData {
  public long id;
  public long createdById;
  public long requestId;
  public String requestText;
  public String phoneNumber;
  public String contactName;
  public String contactEmail;
  public String createdBy;
  public int serviceType;
}
