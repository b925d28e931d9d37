/*
 * Stand-in for the DynamoDB object mapper's annotation DynamoDBAttribute: part of the small working
 * replacement of the table service (see DynamoDBMapper). It marks a getter whose attribute the mapper fills.
 */
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamoDBAttribute {
    String attributeName();
}
