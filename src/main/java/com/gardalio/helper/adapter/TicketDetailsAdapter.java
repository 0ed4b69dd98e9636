/*
 * Renders each ticket map in the list as one block of HTML-formatted, upper-cased text inside a
 * recycled row view. getView picks one of two layouts from the isfiscal flag. The short layout
 * shows place, event, date, hall, seat and prices in whole units. The fiscal layout adds row,
 * sector, ticket type and a set of FS_ fields, with prices given in hundredths. Every map value
 * passes through htmlText before being joined into the markup, and the finished string is
 * upper-cased and parsed with Html.fromHtml into the row's single TextView.
 */
package com.gardalio.helper.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

import it.gardalio.moderno.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Items are string-keyed maps; which keys are read depends on the mode chosen with setFiscal.
 */
public class TicketDetailsAdapter<T extends HashMap<String, Object>> extends CommonAdapter2<T> {
	
	/**
	 * Holder of the row being bound; it is reassigned on every getView call, so it only refers to
	 * the current row during that call.
	 */
	private PointsHolder holder;
	/**
	 * Selects the fiscal layout when true; it is read on every getView, so a change applies only
	 * to rows bound after it.
	 */
	private boolean isfiscal = false;
	private Fragment fParent;
	
	
	public TicketDetailsAdapter() {
		super();
	}
	
	public TicketDetailsAdapter(Context context) {
		super(context);
	}
	
	@SuppressLint({ "DefaultLocale", "NewApi" })
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		
		// The item is fetched first so the holder can be pointed at it in both the inflate branch
		// and the reuse branch.
		final T ticket = this.items.get(position);

	    // A new row is inflated and given a holder through setTag only once. Later calls for a
	    // recycled row get the same holder back via getTag and only rebind its item and position.
	    if (row == null) {
	    	row = View.inflate(this.context, R.layout.fragment_ticketdetails_cell, null);
	    	
	    	holder = new PointsHolder();
	    	holder.t = ticket;
            holder.position = position;
	    	
	    	holder.txt = (TextView) row.findViewById(R.id.cell_text);
	    	row.setTag(holder);
	    	
	    	row.setClickable(false);
	    	
	    } else {
	    	holder = (PointsHolder)row.getTag();
	        holder.t = ticket;
            holder.position = position;
	    }
	    
	    // The application context is cast to DataManager to reach the state manager, which is only
	    // read when the place name comes from the current cinema.
	    DataManager dataManager = (DataManager)this.context.getApplicationContext();
	    MyStateManager stateManager = dataManager.getStateManager();
	    
	    if (holder.t != null){
	    	
	    	if (!this.isfiscal){
	    		
	    		// In single-cinema builds a fixed place name is shown; otherwise the value under
	    		// the cinema key of the current cinema map is used.
	    		String nomeLuogo = "MODERNO SARZANA";
	    		if (!Constants.SingleCinema.booleanValue()){
	    			nomeLuogo = stateManager.getCurCinema().get("cinema");
	    		}
	    		
				final String strLuogo = "<b>"+this.context.getString(R.string.Luogo).toUpperCase()+":</b> "+htmlText(nomeLuogo)+"<br>";

				String strEvento = strLuogo+"<b>"+this.context.getString(R.string.Evento).toUpperCase()+":</b> "+htmlText(holder.t.get("Titolo"))+"<br>";


				// Non-fiscal dates arrive as day-month-year with dashes and are reformatted with
				// full weekday and month names in the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				Date data = null;
				try {
					data = sdf.parse((String)holder.t.get("DataEvento"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
				strEvento +="<b>"+this.context.getString(R.string.DataOra)+":</b> "+sdf.format(data)+" - "+htmlText(holder.t.get("OraEvento"))+"<br>";
				
				// The hall label drops its SALA prefix, so SALA 3 becomes 3; when sala is missing
				// or empty, the iCodSala code is shown instead.
				if (holder.t.get("sala") != null && !holder.t.get("sala").equals("")){
					strEvento +="<b>"+this.context.getString(R.string.Sala)+":</b> "+htmlText(holder.t.get("sala").toString().replace("SALA ", ""))+"<br>";
				}
				else {
					strEvento +="<b>"+this.context.getString(R.string.Sala)+":</b> "+htmlText(holder.t.get("iCodSala"))+"<br>";
				}

				strEvento +="<b>"+this.context.getString(R.string.Posto)+":</b> "+htmlText(holder.t.get("IdPosto"))+"<br>";
					
				// Prices here are in whole currency units: Prezzo 7.5 and Supplemento 1 give 7,50
				// and 1,00 and a total of 8,50. Replacing the dot gives the comma decimal form
				// when the result was formatted with a dot.
				DecimalFormat df = new DecimalFormat("0.00");
				strEvento +="<b>"+this.context.getString(R.string.Prezzo)+":</b> "+df.format(Float.parseFloat((String)holder.t.get("Prezzo"))).replace(".", ",")+" €<br>";
				
				strEvento +="<b>"+this.context.getString(R.string.Supplemento)+":</b> "+df.format(Float.parseFloat((String)holder.t.get("Supplemento"))).replace(".", ",")+" €<br>";
				strEvento +="<b>"+this.context.getString(R.string.PrezzoTotale)+":</b> "+df.format(Float.parseFloat((String)holder.t.get("Supplemento"))+Float.parseFloat((String)holder.t.get("Prezzo"))).replace(".", ",")+" €";
				
				// Upper-casing the whole markup also upper-cases the tags, which Html.fromHtml
				// still reads, and leaves the numeric references made by htmlText unchanged.
				holder.txt.setText(Html.fromHtml(strEvento.toUpperCase()));				
	    	}
	    	else {
				String strLuogo = "<b>"+this.context.getString(R.string.Luogo).toUpperCase()+":</b> "+htmlText(holder.t.get("CINEMA"))+"<br>";
				
				String strEvento = strLuogo+"<b>"+this.context.getString(R.string.Evento).toUpperCase()+":</b> "+htmlText(holder.t.get("Titolo"))+"<br>";

				// Fiscal dates arrive as a compact year-month-day string with no separators.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date data = null;
				try {
					data = sdf.parse((String)holder.t.get("DataEvento"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
				// OraEvento is a four-digit time with no separator, split after two characters:
				// 2130 is shown as 21:30.
				strEvento +="<b>"+this.context.getString(R.string.DataOra)+":</b> "+sdf.format(data)+" - "+
						htmlText(((String)holder.t.get("OraEvento")).substring(0,2))+":"+htmlText(((String)holder.t.get("OraEvento")).substring(2,4))+"<br>";
				
				// Hall, row and seat share one line, separated by dashes, and the hall again drops
				// its SALA prefix.
				strEvento +="<b>"+this.context.getString(R.string.Sala)+":</b> "+
						htmlText(((String)holder.t.get("Sala")).replace("SALA ", ""))+" - ";
				strEvento +="<b>"+this.context.getString(R.string.Fila)+":</b> "+htmlText(holder.t.get("Fila"))+" - ";
				strEvento +="<b>"+this.context.getString(R.string.Posto)+":</b> "+htmlText(holder.t.get("Posto"))+"<br>";
					
				strEvento +="<b>"+this.context.getString(R.string.TipoEvento).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_EVENTO"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.Settore).toUpperCase()+":</b> "+htmlText(holder.t.get("Settore"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.TipoBiglietto).toUpperCase()+":</b> "+htmlText(holder.t.get("Biglietto"))+"<br>";
					
				// Fiscal amounts are in hundredths, so they are divided by 100: Prezzo 750 and
				// Supplemento 100 show as 7,50 and 1,00, and their sum 850 shows as 8,50.
				DecimalFormat df = new DecimalFormat("0.00");
				strEvento +="<b>"+this.context.getString(R.string.Prezzo)+":</b> "+df.format(Float.parseFloat((String)holder.t.get("Prezzo"))/100).replace(".", ",")+" € - ";
				
				strEvento +="<b>"+this.context.getString(R.string.Supplemento)+":</b> "+df.format((Float.parseFloat((String)holder.t.get("Supplemento"))/100)).replace(".", ",")+" €<br>";
				strEvento +="<b>"+this.context.getString(R.string.PrezzoTotale)+":</b> "+df.format((Float.parseFloat((String)holder.t.get("Supplemento"))+Float.parseFloat((String)holder.t.get("Prezzo")))/100).replace(".", ",")+" €<br>";
				strEvento +="<b>"+this.context.getString(R.string.CodiceLocale).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_CODICE_LOCALE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.NomeLocale).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_NOME_LOCALE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.IndirizzoLocale).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_LOCALITA"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.Titolare).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_RAG_SOC_TITOLARE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.CFTitolare).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_CODICE_FISCALE_TITOLARE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.Organizzatore).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_RAG_SOC_ORGANIZZATORE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.CFOrganizzatore).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_ORGANIZZATORE_EVENTO"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.CodiceSistema).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_CODICE_SISTEMA_EMISSIONE"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.CodiceCarta).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_CODICE_CARTA"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.ProgressivoTitolo).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_PROGRESSIVO_TITOLO"))+"<br>";
				strEvento +="<b>"+this.context.getString(R.string.Sigillo).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_SIGILLO"))+"<br>";
				// Issue date and time are shown as received, without reformatting.
				strEvento +="<b>"+this.context.getString(R.string.DataOraEmissione).toUpperCase()+":</b> "+htmlText(holder.t.get("FS_DATA_EMISSIONE"))+" - "+htmlText(holder.t.get("FS_ORA_EMISSIONE"));
				holder.txt.setText(Html.fromHtml(strEvento.toUpperCase()));
	    	}
	    }
			
	    return (row);
	}
	
	/**
	 * Rows pick up the mode only when they are next bound, so set it before the list is drawn or
	 * refresh the list afterwards.
	 */
	public void setFiscal(boolean isfiscal){
		this.isfiscal = isfiscal;
	}
	
	public void setFParent(Fragment fParent){
		this.fParent = fParent;
	}
	
	/**
	 * Escapes the five characters that are special in HTML as numeric character references, so A<B
	 * becomes A&#60;B and map values can't add tags to the markup. Numeric references contain no
	 * letters, so the later toUpperCase leaves them intact. Values go through String.valueOf, so a
	 * null field is shown as the text NULL after upper-casing.
	 */
	private static String htmlText(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&#60;"); break;
				case '>': sb.append("&#62;"); break;
				case '&': sb.append("&#38;"); break;
				case '"': sb.append("&#34;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Forwards any click it receives to itemActionClickListener.
	 */
	protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	itemActionClickListener.onClick(v);
        }
    };
   
	
    /**
     * Forwards any click it receives to infoActionClickListener.
     */
    protected View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {               	
        	infoActionClickListener.onClick(v);
        }
    };
	
    /**
     * Cached per row via setTag: the item last bound, its position, and the text view found once
     * at inflation.
     */
    public class PointsHolder {
    	public T t;		
       	public TextView txt;
    	public int position;
	}
}
