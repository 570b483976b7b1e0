/*
 * An empty model class that declares no fields or methods.
 */
package com.tordarex.muyi.model;

public class Cover {
}
