// Stand-in for the Puru cloud (stubs/cloud): the Cloud Healthcare DICOMweb calls the program makes
// (root URL given to it by the puru.cloud.healthcare-root-url setting): STOW-RS of one instance
// (POST v1/{dicomStore}/dicomWeb/studies, Content-Type application/dicom) and the delete of a
// study (DELETE v1/{dicomStore}/dicomWeb/studies/{uid}). The DICOM stores are those the data
// file's clusters name; each keeps the instances it is sent (UIDs, size, SHA-256), read back from
// GET /_state/healthcare; a delete is also recorded as healthcare-delete.
// Not the Cloud Healthcare API.
'use strict';

const crypto = require('node:crypto');
const { json } = require('../lib/http');

// Explicit-VR value representations with a 4-byte length.
const LONG_VRS = new Set(['OB', 'OD', 'OF', 'OL', 'OV', 'OW', 'SQ', 'SV', 'UC', 'UN', 'UR', 'UT', 'UV']);
const WANTED = {
  '00020010': 'transferSyntax',
  '00080016': 'sopClassUid',
  '00080018': 'sopInstanceUid',
  '0020000D': 'studyUid',
  '0020000E': 'seriesUid',
};
const IMPLICIT_LE = '1.2.840.10008.1.2';
const EXPLICIT_LE = '1.2.840.10008.1.2.1';

/**
 * Reads data elements (little endian) from pos to end into out (the WANTED ones, top level only),
 * stopping after group 0020. Nested items (out null) end at their item delimiter.
 */
function walk(buf, pos, end, explicit, out) {
  while (pos + 8 <= end) {
    const group = buf.readUInt16LE(pos);
    const element = buf.readUInt16LE(pos + 2);
    if (group === 0xfffe) return pos + 8; // item delimitation of an item of undefined length
    if (out && group > 0x0020) return end;
    let len;
    let valuePos;
    const vr = explicit ? buf.toString('latin1', pos + 4, pos + 6) : null;
    if (explicit && !LONG_VRS.has(vr)) {
      len = buf.readUInt16LE(pos + 6);
      valuePos = pos + 8;
    } else {
      len = buf.readUInt32LE(explicit ? pos + 8 : pos + 4);
      valuePos = explicit ? pos + 12 : pos + 8;
    }
    if (len === 0xffffffff) {
      pos = skipSequence(buf, valuePos, end, explicit);
      continue;
    }
    const tag = ((group << 16) | element) >>> 0;
    const name = out && WANTED[tag.toString(16).toUpperCase().padStart(8, '0')];
    if (name) out[name] = buf.toString('latin1', valuePos, valuePos + len).replace(/[\0 ]+$/, '');
    pos = valuePos + len;
  }
  return pos;
}

/** Skips the items of a sequence of undefined length; returns the position after its delimiter. */
function skipSequence(buf, pos, end, explicit) {
  while (pos + 8 <= end) {
    const group = buf.readUInt16LE(pos);
    const element = buf.readUInt16LE(pos + 2);
    const len = buf.readUInt32LE(pos + 4);
    pos += 8;
    if (group !== 0xfffe) throw new Error('malformed sequence');
    if (element === 0xe0dd) return pos;
    pos = len === 0xffffffff ? walk(buf, pos, end, explicit, null) : pos + len;
  }
  return end;
}

/** The UIDs of a DICOM Part-10 file (little-endian transfer syntaxes), or throws. */
function readInstance(buf) {
  if (buf.length < 144 || buf.toString('latin1', 128, 132) !== 'DICM') throw new Error('not a DICOM Part-10 file');
  const metaEnd = 144 + buf.readUInt32LE(140); // (0002,0000) UL group length
  const out = {};
  walk(buf, 132, metaEnd, true, out);
  if (out.transferSyntax !== IMPLICIT_LE && !String(out.transferSyntax).startsWith(EXPLICIT_LE)) {
    throw new Error(`transfer syntax ${out.transferSyntax} is not read by the stand-in`);
  }
  walk(buf, metaEnd, buf.length, out.transferSyntax !== IMPLICIT_LE, out);
  for (const name of ['sopInstanceUid', 'studyUid', 'seriesUid']) {
    if (!out[name]) throw new Error(`instance has no ${name}`);
  }
  return out;
}

function error(res, code, status, message) {
  return json(res, code, { error: { code, status, message } });
}

function mount(app, { data, recorder, oauth }) {
  /** DICOM store name -> Map(study UID -> Map(SOP instance UID -> instance)) */
  const stores = new Map();
  for (const c of Object.values(data.clusters)) {
    if (!c.datastore) continue;
    stores.set(`projects/${c.projectId}/locations/${c.region}/datasets/${c.dataset}/dicomStores/${c.datastore}`, new Map());
  }

  app.route('POST', '/v1/*store/dicomWeb/studies', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const store = stores.get(req.params.store);
    if (!store) return error(res, 404, 'NOT_FOUND', `DICOM store ${req.params.store} not found`);
    if (!/^application\/dicom\s*(;|$)/i.test(req.headers['content-type'] || '')) {
      return error(res, 415, 'INVALID_ARGUMENT', `Content-Type ${req.headers['content-type']} is not application/dicom`);
    }
    let inst;
    try {
      inst = readInstance(req.body);
    } catch (e) {
      return error(res, 400, 'INVALID_ARGUMENT', `cannot read the instance: ${e.message}`);
    }
    if (!store.has(inst.studyUid)) store.set(inst.studyUid, new Map());
    const study = store.get(inst.studyUid);
    if (study.has(inst.sopInstanceUid)) {
      return error(res, 409, 'ALREADY_EXISTS', `instance ${inst.sopInstanceUid} already exists`);
    }
    study.set(inst.sopInstanceUid, {
      seriesUid: inst.seriesUid,
      sopClassUid: inst.sopClassUid,
      size: req.body.length,
      sha256: crypto.createHash('sha256').update(req.body).digest('hex'),
    });
    return json(res, 200, {
      '00081199': {
        vr: 'SQ',
        Value: [{
          '00081150': { vr: 'UI', Value: [inst.sopClassUid] },
          '00081155': { vr: 'UI', Value: [inst.sopInstanceUid] },
        }],
      },
    });
  });

  // The delete answers a long-running operation, as the real API does; it is done at once.
  app.route('DELETE', '/v1/*store/dicomWeb/studies/:study', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const store = stores.get(req.params.store);
    if (!store) return error(res, 404, 'NOT_FOUND', `DICOM store ${req.params.store} not found`);
    const study = store.get(req.params.study);
    if (!study) return error(res, 404, 'NOT_FOUND', `study ${req.params.study} not found`);
    store.delete(req.params.study);
    const entry = recorder.record('healthcare-delete', { store: req.params.store, study: req.params.study, instances: study.size });
    const dataset = req.params.store.replace(/\/dicomStores\/[^/]+$/, '');
    return json(res, 200, { name: `${dataset}/operations/${entry.id}`, done: true });
  });

  app.route('GET', '/_state/healthcare', (req, res) => {
    const state = {};
    for (const [name, store] of stores) {
      state[name] = {};
      for (const [studyUid, study] of store) {
        state[name][studyUid] = [...study].map(([sopInstanceUid, i]) => ({
          sopInstanceUid, seriesUid: i.seriesUid, sopClassUid: i.sopClassUid, size: i.size, sha256: i.sha256,
        }));
      }
    }
    json(res, 200, state);
  });

  return { stores };
}

module.exports = { mount };
