// Stand-in for the Puru cloud (stubs/cloud): Slack incoming webhooks. Each message posted to
// /slack/<hook> is recorded and can be read back from GET /_recorded/slack. Not Slack.
'use strict';

const { send, json } = require('../lib/http');

function mount(app, { recorder }) {
  app.route('POST', '/slack/:hook', (req, res) => {
    const payload = req.json();
    if (!payload || typeof payload.text !== 'string' || payload.text === '') {
      // Slack answers a message without text this way.
      return send(res, 400, 'no_text');
    }
    recorder.record('slack', { hook: req.params.hook, payload });
    return send(res, 200, 'ok');
  });
  app.route('GET', '/slack/:hook', (req, res) => json(res, 405, { error: 'webhooks take POST' }));
}

module.exports = { mount };
