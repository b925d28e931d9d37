/*
 * Stand-in for the DynamoDB object mapper's annotation DynamoDBHashKey: part of the small working
 * replacement of the table service (see DynamoDBMapper). It marks the getter of an item's hash key.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBHashKey {
    String attributeName();
}
