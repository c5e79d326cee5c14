package fad.messaging.config;

import java.util.regex.Matcher;

public class IBSMessagingConfiguration extends AbstractMessagingConfiguration
{
	@Override
	public String getDestinationURL()
	{
		String destination = super.getDestinationURL();		
		if ( getUser() != null )
		{
            // The placeholder is replaced by the part of the user name after the last '@'
            final String[] path = getUser().split("@");
            final String  holder = path[path.length-1];

			// Only the first "%holder" is replaced. quoteReplacement keeps a '$' or '\' in the
			// name from being read as a group reference.
			destination = destination.replaceFirst("%holder", Matcher.quoteReplacement(holder));
		}	
		return destination;
	}
}
