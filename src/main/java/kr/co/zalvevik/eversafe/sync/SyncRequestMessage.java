/*
 * Parses a sync event from JSON text into an organization id and a Command, and can rebuild that
 * JSON for an acknowledgement.
 */
package kr.co.zalvevik.eversafe.sync;

import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

/**
 * eversafe 서버가 보낸 sync event : {"organization_id": "...", "command": "deploy" | "apply"}
 */
public class SyncRequestMessage {
	public enum Command {
		deploy, apply, unknown;

		static Command get(String name) {
			for (Command x : values()) {
				if (x.name().equals(name)) return x;
			}
			// Any name that does not match exactly, including null or a different case, maps to
			// unknown instead of throwing as valueOf would.
			return unknown;
		}
	}

	public String organization_id;
	public Command command;
	final String commandName;

	public SyncRequestMessage(String event) throws Exception {
		JSONObject json = (JSONObject) new JSONParser().parse(event);
		organization_id = (String) json.get("organization_id");
		commandName = (String) json.get("command");
		command = Command.get(commandName);
	}

	@SuppressWarnings("unchecked")
	public JSONObject build() {
		JSONObject json = new JSONObject();
		json.put("organization_id", organization_id);
		// The raw command name is echoed, so an unknown command reports what was actually sent.
		json.put("command", commandName);
		return json;
	}
}
