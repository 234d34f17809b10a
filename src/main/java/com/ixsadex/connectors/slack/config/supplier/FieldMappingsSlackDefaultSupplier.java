/*
 * Builds the default initial field mapping for Slack documents: thirteen MOVE rules, each from a
 * raw Slack field to a target name, wrapped in a FieldMappingConfig labelled Slack.
 * SlackCommonProps names this class when it declares the initial_mapping property.
 */
package com.ixsadex.connectors.slack.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.connectors.config.supplier.FieldMappingsBaseSupplier;

import java.util.ArrayList;
import java.util.List;

public class FieldMappingsSlackDefaultSupplier extends FieldMappingsBaseSupplier {

	/**
	 * A new list and config are built on each call, so callers can change the returned rules
	 * without affecting later calls.
	 */
	public FieldMappingConfig getInitialFieldMapping() {
		List<FieldMappingRule> rules = new ArrayList<FieldMappingRule>();

		rules.add(new FieldMappingRule("user", "user_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("username", "username_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("type", "type_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("subtype", "subtype_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("im_user", "im_user_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("im_username", "im_username_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("channel", "channel_s", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("broadcast", "broadcast_b", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("user_mentions", "user_mentions_ss", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("text", "text_t", FieldMappingRule.Operation.MOVE));
		// Every other target is the source name plus a suffix, such as broadcast to broadcast_b;
		// ts instead becomes timestamp_tdt.
		rules.add(new FieldMappingRule("ts", "timestamp_tdt", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("channel_mentions", "channel_mentions_ss", FieldMappingRule.Operation.MOVE));
		rules.add(new FieldMappingRule("reactions", "reactions_ss", FieldMappingRule.Operation.MOVE));

		return new FieldMappingConfig("Slack", rules, null);
	}
}
