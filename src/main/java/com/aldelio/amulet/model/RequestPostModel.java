package com.aldelio.amulet.model;

/**
 * Body of the request post call. The app sends no request this way.
 */
public class RequestPostModel {

}
