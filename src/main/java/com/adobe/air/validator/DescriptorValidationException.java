/*
 * Exception carrying every message gathered in one validation run, which checkErrors builds from a
 * copy of the validator's list. hasCode searches the whole list, so a code is found even when it
 * is not the first message.
 */
package com.adobe.air.validator;

import com.adobe.air.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when a descriptor is refused. It carries every numbered message found; its own
 * message is the first of them as "file(line): error N: text".
 */
public class DescriptorValidationException extends IOException {

	public DescriptorValidationException(Message message) {
		this(Collections.singletonList(message));
	}

	/**
	 * @param messages at least one message
	 */
	public DescriptorValidationException(List<Message> messages) {
		// An empty list throws IndexOutOfBoundsException here.
		super(messages.get(0).toString());
		// Copied, so later changes to the caller's list do not alter the exception.
		_messages = new ArrayList<Message>(messages);
	}

	public Message getFirstMessage() {
		return _messages.get(0);
	}

	/**
	 * @return whether one of the messages has this code
	 */
	public boolean hasCode(int code) {
		for (Message message : _messages)
			if (message.getCode() == code)
				return true;
		return false;
	}

	private final List<Message> _messages;
}
