/*
 * Maps event-type strings to command classes and builds a new command for each incoming event.
 * Keys come from two sources, fixed literals and the names of UIEventSource constants. An event's
 * getEventType must match one of them exactly, case included. The table is filled once in the
 * static initializer and only read afterwards.
 */
package de.lanlerix.ui.commands;

import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.UIEventSource;
import de.lanlerix.ui.commands.consumer.CommunityLotRecommendedCommand;
import de.lanlerix.ui.commands.consumer.CommunityLotSelectedCommand;
import de.lanlerix.ui.commands.consumer.ConsumerCancelsOfferCommand;
import de.lanlerix.ui.commands.consumer.ConsumerFinalizesCommand;
import de.lanlerix.ui.commands.consumer.ConsumerReportsProblemCommand;
import de.lanlerix.ui.commands.consumer.EphemeralLotSelectedCommand;
import de.lanlerix.ui.commands.consumer.IAmNearByCommand;
import de.lanlerix.ui.commands.consumer.NavigateToCommunityLotCommand;
import de.lanlerix.ui.commands.consumer.ParkingSpaceSelectedCommand;
import de.lanlerix.ui.commands.provider.ConsumerFoundCommand;
import de.lanlerix.ui.commands.provider.ConsumerIsNearbyCommand;
import de.lanlerix.ui.commands.provider.ProviderCancelsOfferCommand;
import de.lanlerix.ui.commands.provider.ProviderFinalizesCommand;
import de.lanlerix.ui.commands.provider.ProviderOffersLotCommand;
import de.lanlerix.ui.commands.provider.ProviderReportsProblemCommand;
import de.lanlerix.ui.commands.provider.SendMessageForConsumerCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandFactory {

	/**
	 * The map holds classes, not instances, so every lookup yields a command with its own
	 * per-event fields.
	 */
	private static Map<String, Class<? extends LanlerixCommand>> map = new ConcurrentHashMap<String, Class<? extends LanlerixCommand>>();
	static {
		map.put("parkingSpaceSelected", ParkingSpaceSelectedCommand.class);
		map.put("providerOffersLot", ProviderOffersLotCommand.class);
		map.put("communityLotSelected", CommunityLotSelectedCommand.class);
		map.put("ephemeralLotSelected", EphemeralLotSelectedCommand.class);
		map.put("cancel_lot_timeout", LotTimedOutCommand.class);
		map.put("sendMessageForConsumer", SendMessageForConsumerCommand.class);
		map.put("consumerReportsProblem", ConsumerReportsProblemCommand.class);
		map.put("providerReportsProblem", ProviderReportsProblemCommand.class);
		map.put("startNavigationToCommunityLot", NavigateToCommunityLotCommand.class);
		map.put("consumerIsNearby", ConsumerIsNearbyCommand.class);
		map.put("consumerFound", ConsumerFoundCommand.class);
		map.put("stateMissmatch", StateMissmatchCommand.class);
		map.put("community_lot_recommendation", CommunityLotRecommendedCommand.class);
		// For these entries the key is the constant's name(), e.g. the string CONSUMER_NEARBY
		// selects IAmNearByCommand.
		map.put(UIEventSource.CONSUMER_NEARBY.name(), IAmNearByCommand.class);
		map.put(UIEventSource.CONSUMER_CANCEL_OFFER_CONFIRMATION.name(), ConsumerCancelsOfferCommand.class);
		map.put(UIEventSource.PROVIDER_CANCELS_OFFER_CONFIRMATION.name(), ProviderCancelsOfferCommand.class);
		map.put(UIEventSource.CONSUMER_FINALIZES.name(), ConsumerFinalizesCommand.class);
		map.put(UIEventSource.PROVIDER_FINALIZES.name(), ProviderFinalizesCommand.class);
	}

	/**
	 * Returns null for an unknown event type, leaving the caller to ignore the event. A null event
	 * type instead makes ConcurrentHashMap.get throw NullPointerException.
	 */
	public static LanlerixCommand getCommandForEvent(AbstractLanlerixEvent event) {
		final String eventType = event.getEventType();
		final Class<? extends LanlerixCommand> clazz = map.get(eventType);
		if (clazz == null) {
			return null;
		}

		try {
			// Class.newInstance needs an accessible no-argument constructor. Both reflective
			// failures are rethrown unchecked, so a wrongly registered class fails at dispatch
			// rather than when the table is built.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}
