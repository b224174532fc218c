/*
 * Holds a cash amount in a static int that the static initializer reads once from the "cash"
 * record, while save writes it back there as one big-endian four-byte int through Canvas2.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CashStore
{

	/** Money!! */
	public static int cash;

	static
	{
		try
		{
			DataInputStream dataIn = Canvas2.loadRecord("cash");
			cash = dataIn.readInt();
			dataIn.close();

			System.out.println("cash loaded: " + cash);
		}
		catch (Exception ex)
		{
			// Any exception while loading, from Canvas2 or the read, leaves cash at 50.
			cash = 50;
		}
	}

	/**
	 * Saves the cash variable to the record store
	 */
	public static final void save()
	{
		System.out.println("cash saved: " + cash);

		try
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(buffer);
			dataOut.writeInt(cash);
			Canvas2.saveRecord("cash", buffer.toByteArray());
			buffer.close();
		}
		catch (Exception ex)
		{
			// nothing we can do
			ex.printStackTrace();
		}
	}
}
