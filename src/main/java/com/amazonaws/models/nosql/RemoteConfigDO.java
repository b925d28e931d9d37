package com.amazonaws.models.nosql;

import android.support.annotation.Keep;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.Map;

/**
 * DynamoDB Mapper class for table RemoteConfig.
 *
 * The table is comprised of the following fields: 
 * - userId:
 * - buildModels:
 * - licenseKeys:
 */
@DynamoDBTable(tableName = "onyxcamerarelease-mobilehub-1699835068-RemoteConfig")
@Keep
public class RemoteConfigDO  {
    /**
     * The mapper builds this class reflectively through the annotated getters, so each field's
     * type has to stay something DynamoDB can store; a map of maps is held as a nested map
     * attribute.
     */
    private String _userId;
    private Map<String, Map<String, String>> _buildModels;
    private Map<String, Map<String, String>> _licenseKeys;
    
    /**
     * @return The userId field.
     */
    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
      // This is the table's hash key, so it must be set before a save or load, and two objects
      // with the same value address the same item.
      return _userId;
    }
    
    /**
     * @param userId The userId to set.
     */
    public void setUserId(final String userId) {
        _userId = userId;
    }
    /**
     * @return The buildModels field.
     */
    @DynamoDBAttribute(attributeName = "buildModels")
    public Map<String, Map<String, String>> getBuildModels() {
      // The map is returned as held, not copied, so changes by the caller reach this object and
      // the next save.
      return _buildModels;
    }
    
    /**
     * @param buildModels The buildModels to set.
     */
    public void setBuildModels(final Map<String, Map<String, String>> buildModels) {
        _buildModels = buildModels;
    }
    /**
     * @return The licenseKeys field.
     */
    @DynamoDBAttribute(attributeName = "licenseKeys")
    public Map<String, Map<String, String>> getLicenseKeys() {
      return _licenseKeys;
    }
    
    /**
     * @param licenseKeys The licenseKeys to set.
     */
    public void setLicenseKeys(final Map<String, Map<String, String>> licenseKeys) {
        _licenseKeys = licenseKeys;
    }
}
