/*
 * Declares the Slack connector's configuration schema. The class annotations set its type, title
 * and description, and override the category and type_description defaults; the inner SlackProps
 * carries one annotated field per setting. Each setting's key, title, description and, for some,
 * default are string constants of the outer class. The same literal therefore feeds both a field's
 * annotation and the property groups that arrange the settings under Field Mapping, Limit
 * Documents, Crawl Performance and Security Trimming. getProperties hands out the SlackProps
 * instance.
 */
package com.ixsadex.connectors.slack.config;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.BaseProps;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

@Annotations.Schema(type = SlackConfig.TYPE,
    title = SlackConfig.TITLE,
    description = SlackConfig.DESCRIPTION)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "category", defaultValue = "Social"),
    @Annotations.SchemaPropertyOverride(field = "type_description",
        defaultValue = SlackConfig.DESCRIPTION)
})
public class SlackConfig extends BaseConfig {

  // TYPE, TITLE and DESCRIPTION are compile-time constants so the class annotations can use them;
  // DESCRIPTION also becomes the default of the type_description override.
  public static final String TYPE = "slack-connector";
  public static final String TITLE = "Slack";
  public static final String DESCRIPTION = "Connects to a Slack web service.";

  // Key of the one required setting; SlackProps rejects an empty token through minLength 1 and
  // hints it as secret, and it is listed in none of the property groups.
  public static final String TOKEN = "token";
  public static final String TOKEN_TITLE = "API authentication token";

  // Politeness turns throttling on and THROTTLE_INTERVAL sets the spacing; in SlackClient, a call
  // made with politeness on waits until throttleInterval ms have passed since the previous call
  // ended.
  public static final String POLITENESS = "politeness";
  public static final String POLITENESS_TITLE = "Throttle";
  public static final String POLITENESS_DESCRIPTION = "Throttle Rate Of API Calls";

  public static final String THROTTLE_INTERVAL = "throttle_interval";
  public static final String THROTTLE_INTERVAL_TITLE = "Throttle Rate";
  public static final String THROTTLE_INTERVAL_DESCRIPTION = "Throttle Rate Of API Calls To One Request Per N milliseconds";

  public static final String PUBLIC_CHANNELS = "public_channels";
  public static final String PUBLIC_CHANNELS_TITLE = "Public Channels";
  public static final String PUBLIC_CHANNELS_DESCRIPTION = "Index Public Channels";

  public static final String PRIVATE_GROUPS = "private_groups";
  public static final String PRIVATE_GROUPS_TITLE = "Private Channels";
  public static final String PRIVATE_GROUPS_DESCRIPTION = "Index Private Channels";

  public static final String IM_MESSAGES = "im_messages";
  public static final String IM_MESSAGES_TITLE = "Direct Messages";
  public static final String IM_MESSAGES_DESCRIPTION = "Index Direct Messages";

  public static final String PROFILES = "profiles";
  public static final String PROFILES_TITLE = "Index Profiles";
  public static final String PROFILES_DESCRIPTION = "Index User Profiles";

  // This key and GUEST_PROFILES are camelCase while most keys are snake_case; the annotations use
  // the key string as the property name, not the Java field name.
  public static final String DELETED_PROFILES = "deletedProfiles";
  public static final String DELETED_PROFILES_TITLE = "Include deleted profiles";
  public static final String DELETED_PROFILES_DESCRIPTION = "If User Profiles are being indexed, setting this to true includes deleted and deactivated users.";
  // Defaults are strings because defaultValue takes a String; this one leaves deleted and
  // deactivated users out unless switched on.
  public static final String DELETED_PROFILES_DEFAULT = "false";

  public static final String GUEST_PROFILES = "guestProfiles";
  public static final String GUEST_PROFILES_TITLE = "Include guest profiles";
  public static final String GUEST_PROFILES_DESCRIPTION = "If User Profiles are being indexed, setting this to true includes users that are single or multi channel guests.";
  public static final String GUEST_PROFILES_DEFAULT = "true";

  public static final String CHANNEL_FILTERS = "channel_filters";
  public static final String CHANNEL_FILTERS_TITLE = "Channel filters";
  public static final String CHANNEL_FILTERS_DESCRIPTION = "If set, only channels matching the provided regular expressions will be indexed";

  public static final String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  public static final String ENABLE_SECURITY_TRIMMING_TITLE = "Enable Security Trimming";
  public static final String ENABLE_SECURITY_TRIMMING_DESCRIPTION = "Add permissions to each document to control access";

  // The key keeps its own camelCase form and differs from cacheExpirationTime, the name of the
  // field that carries it.
  public static final String CACHE_EXPIRATION_TIME_PROP = "securityFilterCacheExpirationTime";
  public static final String CACHE_EXPIRATION_TIME_TITLE = "Security cache expiration time";
  public static final String CACHE_EXPIRATION_TIME_DESC = "Time in seconds before the security filter cache expires.";
  public static final String CACHE_EXPIRATION_TIME_DEFAULT = "7200";  // 2 hours in seconds

  public static final String SECURITY_FILTER_CACHE_PROP = "securityFilterCache";
  public static final String SECURITY_FILTER_CACHE_TITLE = "Enable security filter cache";
  public static final String SECURITY_FILTER_CACHE_DESC = "Cache of document access control rules.";
  public static final String SECURITY_FILTER_CACHE_DEFAULT = "true";

  // Holds the values of the settings declared in SlackProps; getProperties returns this field
  // narrowed to SlackProps.
  @Annotations.SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private SlackProps properties;

  @Override
  public SlackProps getProperties() {
    return properties;
  }

  // Groups list property names, so each entry must equal a name attribute in SlackProps, and a
  // renamed key must be changed in both places.
  @Annotations.SchemaPropertyGroups({
    // This literal must match the name given in SlackCommonProps.getInitialFieldMapping.
    @Annotations.SchemaPropertyGroup(label="Field Mapping", properties = {
            "initial_mapping"}),
    @Annotations.SchemaPropertyGroup(label="Limit Documents", properties = {
            PUBLIC_CHANNELS,
            PRIVATE_GROUPS,
            IM_MESSAGES,
            PROFILES,
            GUEST_PROFILES,
            DELETED_PROFILES,
            CHANNEL_FILTERS
    }),
    @Annotations.SchemaPropertyGroup(label="Crawl Performance", properties = {
            POLITENESS,
            THROTTLE_INTERVAL
    }),
    @Annotations.SchemaPropertyGroup(label="Security Trimming", properties = {
            ENABLE_SECURITY_TRIMMING,
            SECURITY_FILTER_CACHE_PROP,
            CACHE_EXPIRATION_TIME_PROP
    })
  })
  private class SlackProps extends BaseProps {

    @Annotations.StringProperty(minLength = 1)
    @Annotations.SchemaProperty(name = TOKEN, title = TOKEN_TITLE, required = true, hints = { "secret" })
    private String token;

    @Annotations.SchemaProperty(name = POLITENESS, title = POLITENESS_TITLE,
        description=POLITENESS_DESCRIPTION, defaultValue = "true")
    private Boolean politeness;

    // Milliseconds per request; the default of 1000 equals SlackClient's own default
    // throttleInterval.
    @Annotations.SchemaProperty(name = THROTTLE_INTERVAL, title = THROTTLE_INTERVAL_TITLE,
        description=THROTTLE_INTERVAL_DESCRIPTION, defaultValue = "1000")
    private Integer throttleInterval;

    // Of the four content switches only this one defaults to true; privateGroups, imMessages and
    // profiles default to false.
    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = PUBLIC_CHANNELS, title = PUBLIC_CHANNELS_TITLE,
        description=PUBLIC_CHANNELS_DESCRIPTION, defaultValue = "true")
    private Boolean publicChannels;

    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = PRIVATE_GROUPS, title = PRIVATE_GROUPS_TITLE,
        description=PRIVATE_GROUPS_DESCRIPTION, defaultValue = "false")
    private Boolean privateGroups;

    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = IM_MESSAGES, title = IM_MESSAGES_TITLE,
        description=IM_MESSAGES_DESCRIPTION, defaultValue = "false")
    private Boolean imMessages;

    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = PROFILES, title = PROFILES_TITLE,
        description=PROFILES_DESCRIPTION, defaultValue = "false")
    private Boolean profiles;

    // Per their descriptions, deletedProfiles and guestProfiles only qualify profile indexing; by
    // default deleted users are left out and guests are kept in.
    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = DELETED_PROFILES, title = DELETED_PROFILES_TITLE,
        description=DELETED_PROFILES_DESCRIPTION, defaultValue = DELETED_PROFILES_DEFAULT)
    private Boolean deletedProfiles;

    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = GUEST_PROFILES, title = GUEST_PROFILES_TITLE,
            description=GUEST_PROFILES_DESCRIPTION, defaultValue = GUEST_PROFILES_DEFAULT)
    private Boolean guestProfiles;

    // Each entry is a regular expression, per the description; the property has no default.
    @Annotations.ArrayProperty
    @Annotations.SchemaProperty(name = CHANNEL_FILTERS, title = CHANNEL_FILTERS_TITLE, description =
            CHANNEL_FILTERS_DESCRIPTION)
    private List<String> channelFilters;

    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = ENABLE_SECURITY_TRIMMING, title = ENABLE_SECURITY_TRIMMING_TITLE,
      description=ENABLE_SECURITY_TRIMMING_DESCRIPTION, defaultValue = "false")
    private Boolean enableSecurityTrimming;


    // Seconds, an Integer like throttleInterval, so it takes its type from the field.
    @Annotations.SchemaProperty(name = CACHE_EXPIRATION_TIME_PROP, title = CACHE_EXPIRATION_TIME_TITLE,
      description=CACHE_EXPIRATION_TIME_DESC, defaultValue = CACHE_EXPIRATION_TIME_DEFAULT)
    private Integer cacheExpirationTime;

    // The field name enableSecurityTrimmingCache differs from its key securityFilterCache; the key
    // is what the Security Trimming group lists.
    @Annotations.BooleanProperty
    @Annotations.SchemaProperty(name = SECURITY_FILTER_CACHE_PROP, title = SECURITY_FILTER_CACHE_TITLE,
      description=SECURITY_FILTER_CACHE_DESC, defaultValue = SECURITY_FILTER_CACHE_DEFAULT)
    private Boolean enableSecurityTrimmingCache;

    // References SlackCommonProps, whose getInitialFieldMapping declares the initial_mapping
    // property shown in the Field Mapping group.
    @Annotations.SchemaPropertyRef(clazz = SlackCommonProps.class)
    private FieldMappingConfig initialFieldMapping;
  }
}
