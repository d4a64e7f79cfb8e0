-- A session replaced by a new login closes with the plain "conflict" stream error.
module:hook("pre-session-close", function(event)
	local r = event.reason;
	if type(r) == "table" and r.condition == "conflict" then event.reason = "conflict"; end
end);
