package com.aldelio.amulet.model;

/**
 * Answer of the notification read calls. The app reads nothing from it.
 */
public class SimpleResponseModel {

}
