/*
 * Adds no fields; this reply carries only the inherited status and message.
 */
package com.zensavel.mobile.datamodel;

public class ABUpdateProfileResponse extends ABBaseResponse {
}
