/*
 * Declares an empty public class that adds no fields, constructors or methods.
 */
package com.video.animation.maker.database.model;

public class ProjectQueries {
}
