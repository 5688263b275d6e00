// Stand-in for the Puru cloud (stubs/cloud): keeps what the program sends to the stand-in so a
// test or a person can read it back (GET /_recorded/<kind>). Not the real cloud.
'use strict';

const { json } = require('./http');

function createRecorder() {
  const kinds = new Map();

  function record(kind, entry) {
    if (!kinds.has(kind)) kinds.set(kind, []);
    const item = { id: kinds.get(kind).length + 1, at: new Date().toISOString(), ...entry };
    kinds.get(kind).push(item);
    return item;
  }

  function list(kind) {
    return kinds.get(kind) || [];
  }

  function mount(app) {
    app.route('GET', '/_recorded/:kind', (req, res) => json(res, 200, list(req.params.kind)));
    app.route('DELETE', '/_recorded/:kind', (req, res) => {
      kinds.delete(req.params.kind);
      json(res, 200, []);
    });
  }

  return { record, list, mount };
}

module.exports = { createRecorder };
