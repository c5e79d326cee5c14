package ima.controller;

import java.util.ArrayList;
import java.util.List;

public class Bulk_mail
	extends IMA_managed_document
{
	/**
	 * The mails added to this Bulk_mail instance.
	 */
	List<Mail_outgoing> mails = new ArrayList<Mail_outgoing>();

	/**
	 * The bulk mail changes with each mail made for it: it is stored with them (when its view is left).
	 */
	public void add_mail(Mail_outgoing mail) {
		mails.add(mail);
		setChanged();
	}

	@Override
	public boolean hasHistory() {
		return false;
	}

    @Override
    public String entity_caption() {
        return "Serienmail";
    }

}
