-- Errors in the plain form the SDK's Smack 3.2.1 reads (it keeps only the last child of an
-- error): a session replaced by a new login closes with the plain "conflict" stream error, and a
-- SASL failure carries its condition without the <text/> beside it.
local filters = require "util.filters";

module:hook("pre-session-close", function(event)
	local r = event.reason;
	if type(r) == "table" and r.condition == "conflict" then event.reason = "conflict"; end
end);

local function plain_sasl_failure(stanza)
	if stanza.name == "failure" and stanza.attr.xmlns == "urn:ietf:params:xml:ns:xmpp-sasl" then
		stanza:maptags(function(tag) if tag.name == "text" then return nil; end return tag; end);
	end
	return stanza;
end

filters.add_filter_hook(function(session) filters.add_filter(session, "stanzas/out", plain_sasl_failure); end);
