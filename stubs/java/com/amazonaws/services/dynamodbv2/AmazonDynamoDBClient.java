/*
 * Stand-in for the AWS DynamoDB client: part of the small working replacement of the table service
 * (see DynamoDBMapper), which reads its tables from a local JSON file.
 */
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonDynamoDBClient {
    /**
     * The local tables need no credentials.
     */
    public AmazonDynamoDBClient(AWSCredentialsProvider credentialsProvider) {
    }
}
