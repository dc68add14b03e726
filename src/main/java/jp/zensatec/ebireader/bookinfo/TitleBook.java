/*
 * Holds one volume's catalogue ids, SKUs, title and flags, together with the local row ids of its
 * downloaded full and sample copies. toString feeds debug logging.
 */
package jp.zensatec.ebireader.bookinfo;

public class TitleBook {
	public String bookId;
	public String sampleId;
	public String bookSku;
	public String sampleSku;
	
	public String title;
	public boolean bookPurchased;	
	public boolean bookDeleted;
	
	// local book id if downloaded
	public int localId;
	/**
	 * Stays 0 unless a downloaded row's bookId equals sampleId.
	 */
	public int sampleLocalId;
	
	/**
	 * The loader that created this entry.
	 */
	final BookInfoLoader owner;
	public TitleBook(BookInfoLoader owner) {
		this.owner = owner;
	}
		
	@Override
	public String toString() {
		return "mTitle=[" + title + "] mBookID=" + bookId 
				+ " mSampleID=" + sampleId 
				+ " mBookSKU=" + bookSku 
				+ " mSampleSKU=" + sampleSku 
				+ " mBookPurchased="+bookPurchased
				+" mBookDeleted="+bookDeleted;
	}
}
