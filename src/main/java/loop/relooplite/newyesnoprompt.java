package loop.relooplite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks whether to clear the song; the answer goes back as "overwriteanswer", YES or NO.
 */
public class newyesnoprompt extends Activity
{
	View.OnClickListener answerclick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent i = new Intent();
			i.putExtra("overwriteanswer", v.getId() == R.id.yesbutton ? "YES" : "NO");
			setResult(RESULT_OK, i);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newyesnoprompt);
		findViewById(R.id.yesbutton).setOnClickListener(answerclick);
		findViewById(R.id.nobutton).setOnClickListener(answerclick);
	}
}
