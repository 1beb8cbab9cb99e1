#!/usr/bin/env python3
"""Stand-in for the app's compile server, which can't be had: python3 compile_server.py PORT [TIME_LIMIT_SECONDS].

POST /quantum-android/compile_quantum_dir_acc.php runs the posted `source` with python3 in a fresh run folder, with
`input` on standard input, and answers {killed, output, uid, num_files}: killed "0", or "137" when the program was
stopped at the time limit. The PDF files that the program wrote are served as /r-android/<uid>/<n>.pdf, n from 1 in
name order. Port 0 takes a free port; the port is printed on the first line."""
import functools, http.server, json, os, shutil, subprocess, sys, tempfile, urllib.parse, uuid

RUNS, SERVED = tempfile.mkdtemp(), tempfile.mkdtemp()
LIMIT = float(sys.argv[2]) if len(sys.argv) > 2 else 10


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        if self.path != '/quantum-android/compile_quantum_dir_acc.php':
            return self.send_error(404)
        form = urllib.parse.parse_qs(self.rfile.read(int(self.headers['Content-Length'])).decode())
        uid = uuid.uuid4().hex
        run, images = os.path.join(RUNS, uid), os.path.join(SERVED, 'r-android', uid)
        os.makedirs(run)
        os.makedirs(images)
        with open(os.path.join(run, 'main.py'), 'w') as f:
            f.write(form.get('source', [''])[0])
        answer = {'killed': '0', 'output': '', 'uid': uid, 'num_files': '0'}
        try:
            done = subprocess.run([sys.executable, 'main.py'], cwd=run, input=form.get('input', [''])[0],
                                  stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True, timeout=LIMIT)
            pdfs = sorted(name for name in os.listdir(run) if name.endswith('.pdf'))
            for n, name in enumerate(pdfs, 1):
                shutil.copy(os.path.join(run, name), os.path.join(images, '%d.pdf' % n))
            answer.update(output=done.stdout, num_files=str(len(pdfs)))
        except subprocess.TimeoutExpired:
            answer['killed'] = '137'
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(('localhost', int(sys.argv[1])),
                                         functools.partial(Handler, directory=SERVED))
print(server.server_port, flush=True)
server.serve_forever()
